/**
 * Polls the shared PicUp fields about once a second in a loop that never ends. While busy, it
 * counts seconds and, past 320, sets errorStep 6 and shows form 14. It also handles nextState 4 or
 * 24 by showing a form.
 */
class TickThread extends Thread {     
    private final PicUp midlet;
    
    TickThread(PicUp aMidlet) {
	midlet = aMidlet;
    }
    
    public void run() {
        while (true) {
            try {
                // An interrupted sleep is ignored, so a tick can be shorter than one second.
                Thread.sleep(1000);   
            } catch (Exception exc) {
            }
            if (midlet.busy) {
            midlet.busySeconds++;
                if (midlet.busySeconds > 320) {
                    midlet.errorStep = 6;
                    // Restarting the count lets the timeout fire again after another 320 busy
                    // seconds.
                    midlet.busySeconds = 0;  // new start
                    midlet.showForm(14);
                }
            }
            switch (midlet.nextState) {
            case 4:
                // Clearing the state before showing the form makes each request act only once.
                midlet.nextState = 0;
                if (PicUp.settings[1]) {
                    midlet.showForm(16);
                } else {
                    midlet.showForm(9);
                }
                break;
            case 24:
                midlet.nextState = 0;
                midlet.showForm(10);
                break;
            }
        }
    }
}
