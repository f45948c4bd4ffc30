// Stand-in for the speaker behind android.media.AudioTrack: Robolectric's AudioTrack.write(short[]) returns 0; this
// one accepts the samples at once and moves the playback head past them.
package sherpa.shadow;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    private volatile int frames;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
            boolean isBlocking) {
        frames += sizeInShorts;
        return sizeInShorts;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return frames;
    }
}
