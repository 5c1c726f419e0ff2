/*
 * Callbacks through which PlayThread reports the byte position reached and the end of playback.
 */
package selvavia;

interface PlayNotifyInterface {

    void PlayPositionUpdate(int position);

    void PlayFinished();
}
