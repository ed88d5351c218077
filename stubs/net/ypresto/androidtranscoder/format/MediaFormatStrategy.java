// Stand-in for the video transcoder's output-format strategy type (see MediaTranscoder).
package net.ypresto.androidtranscoder.format;

/**
 * This declares no methods, unlike the library's interface, which supplies video and audio output
 * formats.
 */
public interface MediaFormatStrategy {
}
