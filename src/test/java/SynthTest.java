/*
 * Exercises a Processing sketch and its Synth helper by writing mono WAV inputs named orig.wav and
 * base.wav, running the code under test, and reading the WAV files it produces back through
 * AudioChannel. The anonymous Prog subclass redirects dataPath into a per-test JUnit temporary
 * folder, so files named through dataPath land there. The playback tests call Ess.start and
 * playResult, then inspect the first open source line of any mixer as a Clip.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import krister.Ess.AudioChannel;
import krister.Ess.Ess;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PSurfaceNone;

public class SynthTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Prog sketch = new Prog(){
		{ surface = new PSurfaceNone(null); }

		public String dataPath(String name){
			return new File(folder.getRoot(), name).getPath();
		}
	};

	/**
	 * Sample i is amplitude*sin(2πi/period), so the period is counted in samples: sine(400, 100,
	 * 0.5f) gives four full cycles, reaching 0.5 at i=25.
	 */
	float[] sine(int length, float period, float amplitude){
		float[] samples = new float[length];
		for(int i=0;i<length;i++) samples[i] = (float)(amplitude*Math.sin(2*Math.PI*i/period));
		return samples;
	}

	void write(String name, float[] samples){
		// Saved at 44100 Hz as 16-bit audio, so values come back rounded to steps of 1/32767,
		// which is why comparisons allow 1e-4.
		AudioChannel channel = new AudioChannel(samples.length, 44100f);
		channel.samples = samples;
		channel.saveSound(sketch.dataPath(name));
	}

	float[] read(String name){
		return new AudioChannel(sketch.dataPath(name)).samples;
	}

	/**
	 * Returns the first open source line of the first mixer that has one, assuming it is a Clip,
	 * or null when none is open.
	 */
	Clip playing(){
		for(Mixer.Info info : AudioSystem.getMixerInfo()){
			for(Line line : AudioSystem.getMixer(info).getSourceLines()) return (Clip)line;
		}
		return null;
	}

	void play(){
		write("orig.wav", new float[10]);
		write("base.wav", new float[10]);
		Ess.start(sketch);
		// 22050 samples is half a second at 44100 Hz, the frame length playResultPlaysAt44100Hz
		// expects.
		new Synth(sketch).playResult(new float[22050]);
	}

	@Test
	public void setupRebuildsOrigFromTheBestMatchingSegmentsOfBase(){
		float[] orig = sine(400, 100, 0.5f);
		float[] base = new float[700];
		// Base holds 300 samples of an unrelated sine followed by an exact copy of orig at offsets
		// 300..699, so every stretch of orig has an identical match in base.
		System.arraycopy(sine(300, 37, 0.8f), 0, base, 0, 300);
		System.arraycopy(orig, 0, base, 300, 400);
		write("orig.wav", orig);
		write("base.wav", base);
		sketch.setup();
		float[] result = read("imitationResult.wav");
		// Re-read so the expected values carry the same 16-bit rounding as the result.
		orig = read("orig.wav");
		// The result is expected to be one sample shorter than orig, 399 here.
		assertEquals(orig.length-1, result.length);
		for(int i=0;i<result.length;i++) assertEquals("sample "+i, orig[i], result[i], 1e-4);
	}

	@Test
	public void recordMidiRangeWritesOnePeriodOfEachNote(){
		write("orig.wav", sine(300, 100, 1));
		write("base.wav", sine(300, 100, 1));
		new Synth(sketch).recordMidiRange();
		assertTrue(new File(folder.getRoot(), "0.wav").exists());
		assertTrue(new File(folder.getRoot(), "127.wav").exists());
		float[] a440 = read("69.wav");
		assertEquals(100, a440.length);
		for(int i=0;i<100;i++) assertEquals("sample "+i, Math.sin(2*Math.PI*i/100), a440[i], 1e-4);
	}

	@Test
	public void recordMidiRangeTakesTheNearestWindowWhenNoneIsClose(){
		write("orig.wav", sine(300, 100, 1));
		// Base has half the amplitude of orig, so no window matches exactly; only the sign pattern
		// of one cycle is checked, positive at i=25 and negative at i=75.
		write("base.wav", sine(300, 100, 0.5f));
		new Synth(sketch).recordMidiRange();
		float[] a440 = read("69.wav");
		assertTrue(a440[25] > 0);
		assertTrue(a440[75] < 0);
	}

	@Test
	public void playResultPlaysAt44100Hz(){
		play();
		Clip clip = playing();
		assertEquals(22050, clip.getFrameLength());
		assertEquals(44100f, clip.getFormat().getSampleRate(), 0);
		sketch.dispose();
	}

	@Test
	public void disposeStopsWhatIsPlaying(){
		play();
		sketch.dispose();
		assertNull(playing());
	}

}
