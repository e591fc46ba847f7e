class TickThread extends Thread {     
    private final PicUp midlet;
    
    TickThread(PicUp aMidlet) {
	midlet = aMidlet;
    }
    
    public void run() {
        while (true) {
            try {
                Thread.sleep(1000);   
            } catch (Exception exc) {
            }
            if (midlet.busy) {
            midlet.pendingRequest++;
                if (midlet.pendingRequest > 320) {
                    midlet.errorStep = 6;
                    midlet.pendingRequest = 0;  // new start
                    midlet.showScreen(14);
                }
            }
            switch (midlet.nextState) {
            case 4:
                midlet.nextState = 0;
                if (PicUp.settingFlags[1]) {
                    midlet.showScreen(16);
                } else {
                    midlet.showScreen(9);
                }
                break;
            case 24:
                midlet.nextState = 0;
                midlet.showScreen(10);
                break;
            }
        }
    }
}
