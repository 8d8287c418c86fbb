/*
 * Rebuilds one sound from fragments of another: orig.wav is the target and base.wav supplies the
 * material, both loaded in the constructor and shared by all methods. imitate cuts orig at zero
 * crossings into overlapping segments, replaces each with the closest base window, and crossfades
 * the overlaps. generate instead builds output sample by sample by matching a weighted 20-sample
 * history of a sine period or of orig against base. Results are saved as 44100 Hz WAV files.
 */
import java.util.Vector;

import krister.Ess.AudioChannel;

import processing.core.PApplet;

public class Synth {
	
	PApplet parent;
	AudioChannel base;
	AudioChannel orig;
	
	Synth(PApplet parent){
		this.parent = parent;
		base = new AudioChannel(parent.dataPath("base.wav"));
		orig = new AudioChannel(parent.dataPath("orig.wav"));
	}
	
	void playResult(float[] result){
		AudioChannel resultCh = new AudioChannel(result.length, 44100f);
		resultCh.samples = result;
		resultCh.play();
	}
	
	void saveResult(float[] result,String filename){
		AudioChannel resultCh = new AudioChannel(result.length, 44100f);
		resultCh.samples = result;
		// Writes to data/<filename>.wav through the parent sketch's data path.
		resultCh.saveSound(parent.dataPath(filename+".wav"));
	}
	
	float[] sinusoid(float frequency,int echant){
		// Covers one truncated period: 44100 / 440 = 100.2 gives 100 samples, so the last value
		// sits just before the wave returns to zero.
		int samplesPerPhase = (int)(echant/frequency);
		float[] sample = new float[samplesPerPhase];
		for(int i=0;i<sample.length;i++){
			sample[i] = (float) Math.sin( i*Math.PI*2/samplesPerPhase );
		}
		return sample;
	}	
	
	float[] imitate(){
		Vector<Float> result = new Vector<Float>();
		int cursorB=0,cursorE=0,cursorM=0;
		while(cursorB<orig.samples.length-1){
			System.out.println(cursorE+" / "+orig.samples.length);			
			int nb = 4;
			// Each segment spans four sign changes, and the next one restarts at the second, so
			// consecutive segments overlap by half.
			int[] points = getNextCursorPoint(cursorB,nb);
			cursorM = points[nb/2-1];
			cursorE = points[nb-1];
			float[] toAdd = getImitationOf(subFloat(orig.samples, cursorB, cursorE));
			for(int i=cursorB;i<cursorE;i++){
				// crossfade the overlapping part with what was already written
				if(i<cursorM && cursorB!=0){
					float fadeIn = (float)(i-cursorB)/(cursorM-cursorB);
					result.set(i, fadeIn*toAdd[i-cursorB]+(1-fadeIn)*result.get(i));
				}
				else{
					result.add(toAdd[i-cursorB]);
				}
			}
			
			// Scanning from the old middle crossing, the next two crossings are the old third and
			// fourth, so the new cursorM equals the old cursorE and the fade covers exactly the
			// samples already in result.
			cursorB = cursorM;
		}
		float resultArray[] = new float[result.size()] ;
		for(int i=0;i<result.size();i++) resultArray[i] = result.get(i);
		return resultArray;
	}
	
	private int[] getNextCursorPoint(int cursor, int nb) {
		int[] points = new int[nb];
		boolean previousSign = getSign(orig.samples[cursor]);
		int encountered = 0;
		while(encountered<points.length && cursor<orig.samples.length){
			if(getSign(orig.samples[cursor])!=previousSign){
				points[encountered] = cursor;
				encountered++;
				previousSign = getSign(orig.samples[cursor]);
			}
			cursor++;
		}
		// Missing crossings are set to the last index, which lets imitate reach its loop end.
		if(encountered<points.length){
			for(int i=encountered;i<points.length;i++){
				points[i] = orig.samples.length-1;
			}
			return points;
		}
		else return points;
	}

	private float[] getImitationOf(float[] subFloat) {
		int bestI = 0;
		// With samples in [-1, 1] each term is at most 2, so no window's sum exceeds this starting
		// bound.
		float bestDifference = subFloat.length*2;
		for(int i=0;i<base.samples.length-subFloat.length;i++){
			// Passing the current best lets difference stop early, since a partial sum above it
			// can never win.
			float difference = difference(subFloat, subFloat(base.samples, i, i+subFloat.length),bestDifference);
			if(difference<bestDifference){
				bestI = i;
				bestDifference = difference;
			}
		}
		return subFloat(base.samples, bestI, bestI+subFloat.length);
	}

	private float difference(float[] subFloat, float[] other,float max) {
		float result = 0;
		for(int i=0;i<subFloat.length;i++){
			result += Math.abs(subFloat[i]-other[i]);
			if(result>max) return result;
		}
		return result;
	}

	private float[] subFloat(float[] samples, int cursorB, int cursorE) {
		float[] result = new float[cursorE-cursorB];
		for(int i=0;i<result.length;i++){
			result[i] = samples[cursorB+i];
		}
		return result;
	}

	private boolean getSign(float value) {
		if(value>=0) return true;
		else return false;
	}

	float[] generate(int duration,float freq,int oriType){
		System.out.println("start the generation");
		float[] ori = new float[0];
		if(oriType==0)ori = sinusoid(freq, 44100);
		if(oriType==1)ori = orig.samples;
		// -1 renders as many samples as the source holds, which is one period for a sine.
		if(duration==-1) duration = ori.length;
		float[] result = new float[duration];
		int ordre = 20;
		
		for(int i=0;i<duration;i++){
			System.out.println(i+" / "+duration);
			// With ordre 20 at i = 5, the chunk takes indices -14 to 5, and the negative ones wrap
			// to the end of ori.
			float[] chunk = extractChunk(ori,i,ordre);
			result[i] = nextSample(chunk,base.samples);
		}
		System.out.println("generation done");
		return result;
	}
	
	private void drawWavePreview(float[] chunk){
		for(int i=0;i<chunk.length;i++){
			parent.point(i, 50*chunk[i]+50);
		}
	}

	private float nextSample(float[] chunk, float[] samples) {
		float lessDiff = Float.MAX_VALUE;
		int lessI = 0;
		for(int i=0;i<samples.length-chunk.length;i++){
			float diff = 0;
			for(int j=0;j<chunk.length;j++){
				// Weights grow with position, so recent samples count most and the oldest counts
				// zero.
				int poids = j;
				diff+=Math.abs(samples[i+j]-chunk[j])*poids;
			}
			if(diff<lessDiff){
				lessDiff = diff;
				lessI = i;
			}
		}
		// Returns the base sample aligned with the chunk's last, current position.
		return samples[lessI+chunk.length-1];
	}

	// takes the t samples ending at current, wrapping around the array bounds
	private float[] extractChunk(float[] samples, int current, int t) {
		float chunk[] = new float[t];
		for(int i=(current-(t-1));i<=current;i++){
			int j= i;
			while(j<0){
				j+=samples.length;
			}
			while(j>=samples.length){
				j=j%samples.length;
			}
			chunk[i-(current-(t-1))] = samples[j];
		}
		return chunk;
	}

	public float freqOf(int note){
		// Note 9 gives 13.75 Hz and every 12 notes doubles it, so note 69 gives 440 Hz.
		return (float) (13.75*(Math.pow(2, (note-9)/12.0f))) ;
	}
	
	public void recordMidiRange(){
		boolean tL=true;
		if(tL){
			// Renders one sine period for each MIDI note 0 to 127 and saves it as <note>.wav.
			for(int i=0;i<128;i++){
				float[] waveform = generate(-1, freqOf(i),0);
				saveResult(waveform,String.valueOf(i));
			}
		}
		else{
			float[] waveform = generate(-1, 1,1);
			saveResult(waveform,"result");
		}
	}
	
	public void saveImitation(){
			saveResult(imitate(), "imitationResult");
	}
	
}
