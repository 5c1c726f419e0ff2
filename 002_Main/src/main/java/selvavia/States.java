/*
 * Playback states; StateStartPlaying is a request that run() turns into StatePlaying.
 */
package selvavia;

enum States {
    StateStopped, StatePlaying, StatePaused, StateStartPlaying
}
