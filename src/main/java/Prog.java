/*
 * Starts the Ess audio library at sketch setup, renders and saves one imitation of orig.wav, and
 * stops Ess on dispose.
 */
import krister.Ess.Ess;

import processing.core.PApplet;

public class Prog extends PApplet{

	private static final long serialVersionUID = 1L;

	public void setup(){
		Ess.start(this);
		Synth s = new Synth(this);
		s.saveImitation();
	}
	
	public void draw(){
	}
	  
  public static void main(String _args[]) {
	  PApplet.main(new String[] { Prog.class.getName() });
  }
  
  public void dispose() {
    Ess.stop();
    super.dispose();
  }
  
}
