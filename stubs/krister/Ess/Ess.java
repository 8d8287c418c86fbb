// Stand-in for the Ess audio library, which no registry here serves: only what this sketch calls.
package krister.Ess;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.Clip;

import processing.core.PApplet;

public class Ess {

	static List<Clip> playing;

	public static void start(PApplet parent){
		playing = new ArrayList<Clip>();
	}

	public static void stop(){
		for(Clip clip : playing) clip.close();
		playing.clear();
	}

}
