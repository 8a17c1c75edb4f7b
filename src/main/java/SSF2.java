import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SSF2 extends MIDlet {
	
  private Display display;
  private c        canvas;
  private boolean started;
  
  public SSF2() {
	  display = Display.getDisplay(this);
	  canvas  = new c(this);
	  started=false;
  }

  public void destroyApp(boolean unconditional) {
	   if(started)
		   canvas.a(false);
  }

  public void pauseApp() {
    if(canvas==null)
      return;

    canvas.b();
  }

  public void startApp()  {
	  // Runs again after every pause; only the first call reaches canvas.a().
	  if(!started){
		 canvas.a();
		 started=true;
	  }else{
		  canvas.c(); 
	  }
	  display.setCurrent(canvas);
  }

  // Exits the application.
  public final void a() {
	 // Cleared first so destroyApp skips canvas.a(false) on this exit path.
	 started=false;
	 destroyApp(true);
	 notifyDestroyed();
  }

}
