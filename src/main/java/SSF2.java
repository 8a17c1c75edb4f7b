import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SSF2 extends MIDlet {
	
  private Display display;
  private FightCanvas canvas;
  private boolean started;
  
  public SSF2() {
	  display = Display.getDisplay(this);
	  canvas  = new FightCanvas(this);
	  started=false;
  }

  public void destroyApp(boolean unconditional) {
	   if(started)
		   canvas.stop(false);
  }

  public void pauseApp() {
    if(canvas==null)
      return;

    canvas.pause();
  }

  public void startApp()  {
	  // Runs again after every pause; only the first call reaches canvas.start().
	  if(!started){
		 canvas.start();
		 started=true;
	  }else{
		  canvas.resume(); 
	  }
	  // Setting the canvas that is already current makes MicroEmulator queue a hideNotify after
	  // the showNotify, which pauses the game again.
	  if(display.getCurrent()!=canvas)
		  display.setCurrent(canvas);
  }

  // Exits the application.
  public final void exit() {
	 // Cleared first so destroyApp skips canvas.stop(false) on this exit path.
	 started=false;
	 destroyApp(true);
	 notifyDestroyed();
  }

}
