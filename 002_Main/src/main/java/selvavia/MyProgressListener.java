/*
 * Single-method callback delivering a result text, timing, exception, and int and AudioMessage
 * arrays.
 */
package selvavia;

public interface MyProgressListener {

	void progressReady(String obj, String generationTime, Exception ex, int[] detected_gestures, AudioMessage audio_msgs[]);

}
