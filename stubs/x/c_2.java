// Stand-in for the video transcoder's output-format strategy (see o8.a_2); the stand-in copies the
// stream as it is, so the strategy carries no settings.
package x;

public class c_2 {
}
