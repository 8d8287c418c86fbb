// Stand-in for the Ess audio library's AudioChannel: mono samples in -1..1, read, written and
// played through javax.sound.sampled.
package krister.Ess;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class AudioChannel {

	public float[] samples;
	float sampleRate;

	public AudioChannel(String path){
		try{
			AudioInputStream in = AudioSystem.getAudioInputStream(new File(path));
			sampleRate = in.getFormat().getSampleRate();
			int channels = in.getFormat().getChannels();
			AudioFormat pcm = new AudioFormat(sampleRate, 16, channels, true, false);
			byte[] bytes = AudioSystem.getAudioInputStream(pcm, in).readAllBytes();
			samples = new float[bytes.length/2/channels];
			for(int i=0;i<bytes.length/2;i++){
				short value = (short)((bytes[2*i]&0xff)|(bytes[2*i+1]<<8));
				samples[i/channels] += value/32767f/channels;
			}
		}
		catch(Exception e){
			throw new RuntimeException("cannot read "+path, e);
		}
	}

	public AudioChannel(int size, float sampleRate){
		samples = new float[size];
		this.sampleRate = sampleRate;
	}

	public void saveSound(String path){
		try{
			AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(bytes()), format(), samples.length);
			AudioSystem.write(in, AudioFileFormat.Type.WAVE, new File(path));
		}
		catch(Exception e){
			throw new RuntimeException("cannot write "+path, e);
		}
	}

	public void play(){
		try{
			Clip clip = AudioSystem.getClip();
			byte[] bytes = bytes();
			clip.open(format(), bytes, 0, bytes.length);
			clip.start();
			Ess.playing.add(clip);
		}
		catch(Exception e){
			throw new RuntimeException("cannot play", e);
		}
	}

	AudioFormat format(){
		return new AudioFormat(sampleRate, 16, 1, true, false);
	}

	byte[] bytes(){
		byte[] bytes = new byte[samples.length*2];
		for(int i=0;i<samples.length;i++){
			int value = Math.round(samples[i]*32767);
			bytes[2*i] = (byte)value;
			bytes[2*i+1] = (byte)(value>>8);
		}
		return bytes;
	}

}
