/*
 * A canvas whose behaviour depends on bit 0x1000 of refresh. With the bit set, keys go to the
 * midlet, and startThread runs a loop that repaints about every 100 ms while animationOn holds.
 * Without it, the constructor starts a thread that waits up to delay ms, ending early on a key
 * release, then calls handleCommand once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ViewCanvas extends Canvas implements Runnable {

    private PicUp midlet;
    private int delay;
    private int refresh;
    private long last;
    private int pressedKey;   // the key pressed on this canvas: only its release is handled here
  
    public ViewCanvas(PicUp aMidlet, int aDelay, int aRefresh) {
	midlet = aMidlet;
	delay = aDelay;
	refresh = aRefresh;
	// Animation mode does not start here; it needs startThread.
	if ((refresh & 0x1000) == 0) 
	    new Thread(this).start();
  }
    
  public void startThread() {
      new Thread(this).start();
  }	

  protected void paint(Graphics g) {
      midlet.paintBuffer(g);
  }

  protected void keyPressed(int keyCode) {
      pressedKey = keyCode;
      if ((this.refresh & 0x1000) != 0) {
          midlet.keyReleased(keyCode);
      }
  }

  protected void keyRepeated(int keyCode) {
    if ((this.refresh & 0x1000) != 0) {
	midlet.handleKey(keyCode);
    }
  }

  protected void keyReleased(int keyCode) {
      // Releases of keys whose press was not seen on this canvas are ignored.
      if (keyCode != pressedKey) {
          return;
      }
      if ((this.refresh & 0x1000) != 0) {
	  midlet.handleKey(keyCode);
      } else {
	  // After a key wakes the thread, handleCommand gets 4|0x400 = 0x404 instead of the original
	  // refresh.
	  this.refresh = 4;
	  synchronized(this) {
	      notifyAll();
	  }
      }
  }


  public void run() {
      if ((this.refresh & 0x1000) != 0) {
          while (midlet.animationOn) {
              if (midlet.forwardMode) {
                  midlet.processState();
                  repaint();
                  serviceRepaints();
              }
              // The time since the last pass sets the sleep: 30 ms of work leaves 70 ms. Because
              // last starts at 0, the first pass does not sleep.
              long cur = System.currentTimeMillis() - last;
              if (cur < 100) {
                  try {
                      Thread.sleep(100 - cur);
                  } catch (Exception exp) {
                  }
              }
              last = System.currentTimeMillis();
          }
      } else {
	  synchronized (this) {
	      try {
		  wait(delay);
	      } catch (Exception e) {
	      }
	  }
	  // Runs whether the wait timed out or was woken by a key release.
	  midlet.handleCommand(this.refresh | 0x400, false);
      }
  }
}
