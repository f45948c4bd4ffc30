// Stand-in for the speaker behind android.media.AudioTrack: Robolectric's AudioTrack.write(short[]) returns 0; this
// one takes the samples at once and its playback head moves through them at the track's sample rate from play().
package sherpa.shadow;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private volatile long frames;
    private volatile long playNanos;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
            boolean isBlocking) {
        frames += sizeInShorts;
        return sizeInShorts;
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        playNanos = System.nanoTime();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) Math.min(frames, (System.nanoTime() - playNanos) * track.getSampleRate() / 1_000_000_000L);
    }
}
