// Stand-in for the video transcoder's 720p output strategy (see MediaTranscoder); the stand-in
// copies the stream as it is, so the strategy carries no settings.
package net.ypresto.androidtranscoder.format;

public class Android720pFormatStrategy implements MediaFormatStrategy {
}
