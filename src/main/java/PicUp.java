/*
 * Runs a phone MIDlet that browses the pictures in the device's Pictures folder as a thumbnail
 * grid, as a list or one at a time, uploads or deletes them through a PictureUploader engine, and
 * browses, previews, saves and deletes remote pictures. Screens are assembled by createForm from
 * the packed definition words in gEntries, and most screen changes go through showForm, which runs
 * leaveForm for the old id to save its state and enterForm for the new one. Commands and keys
 * arrive in handleCommand and handleKey, which pick the next screen, while callingStack holds the
 * ids to return to. Long work runs as a per-screen state machine in nextState, stepped by
 * processState and drawn by repaintBuffer into a 130 by 130 off-screen image. All texts come from
 * a language table read by loadLanguage and decoded by decodeString.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.resource.Resource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the CommandListener of every screen it builds; commandAction forwards only the events of
 * current to handleCommand.
 */
public class PicUp extends MIDlet implements CommandListener{
  /**
   * Stays -1 until startApp shows the first screen; processState, handleKey, repaintBuffer and
   * leaveForm all switch on this id.
   */
  public int nextScreenId;              // id of the screen that is currently shown

  private List pictureList;             // the list screen that is currently shown
  /**
   * The form being built or shown; leaveForm sets it to null when a form screen is left, which is
   * how createForm's text-entry case tells a form screen from a list screen.
   */
  private Form form;
  /**
   * Three slots: a text field's slot is its high definition word shifted right by 10, and slot 2
   * receives the file name proposed by command 12.
   */
  private String[] fieldValues;         // the values that will be passed between Forms
  private Vector fieldIndexes;          // cache for the indexes of non-static textfields on the current form
  /**
   * Runs parallel to the entries of pictureList, so commandAction can look up the command of the
   * selected index.
   */
  private Vector listItemCommands;      // command ids of the entries of the current list
  /**
   * Each entry packs a screen id above the low byte and that screen's last list position in the
   * low byte, with at most one entry per screen.
   */
  private Vector commandStack;
  /**
   * Back stack of screen ids: handleCommand pushes the current id before a next-screen command and
   * pops one on a back command.
   */
  private Vector callingStack;
  /**
   * leaveForm reads its lowest nibble (1 form, 2 list) and bits 4 to 7 (list type, 1 for an
   * implicit list) to decide what to save.
   */
  private int screenflags;              // definition word of the current screen

  // [0] backlight on, [1] choose pictures from a list instead of the thumbnails
  public static boolean[] settings;

  public String uploadUrl = "";
  public String dirListUrl = "";
  public String dirContentsUrl = "";
  public String getItemUrl = "";
  public String deleteItemUrl = "";

  private Image ivScreenBuffer;
  private Graphics ivGraphics;
  private Image ivScreenImage;
  private Image ivSplash;
  public Image []thumbnail;            // thumbnail picture cache  (12  x 35 x 26 pixels)
  public Image bigImage;
  private String bigImageName = "";    // file name of the picture loaded into bigImage
  private String [] ivPictureNames;    // file names of the cached thumbnails
  public String []pictures;            // the picture names of the picture folder
  public String [] selectedPictures;   // the pictures chosen for upload or delete
  public boolean [] pictureSelection;  // the selection state of the picture list
  public boolean pendingDelete;
  public int selectedPosition;        // index into selectedPictures of the picture being uploaded

  private int pictureIndex;           // the currently selected thumbnail in the group
  public int lastPictureIndex;        // the currently selected picture
  private int pictureOuterIndex;      // the currently selected thumbnail group
  private int lastOuterIndex;         // the last possible group of local thumbnails

  private int remotePictureIndex;     // the currently selected remote thumbnail in the group
  public int remoteSelection;         // the currently selected remote picture
  private int previewIndex;           // the remote picture whose preview is loaded
  public int remoteOuterIndex;        // the currently selected remote thumbnail group
  private int remoteOuterIndexOld;    // the remote thumbnail group that was loaded last
  public int maxOuterIndex;           // the last possible group of remote thumbnails
  private boolean movingForward;      // the cursor is moving forward  (else backwards)

  public int [] thumbnailSlots;
  /**
   * Reset to 0 on every screen entry and before every transfer request.
   */
  public int busySeconds;
  private int ivAnimationStep;
  /**
   * Flipped by updateToggle; while false, addThumbnailsOnScreen hides the thumbnail under the
   * cursor, which makes it blink.
   */
  private boolean animationToggle;
  private String ivProcessText;
  public String locale;
  public boolean busy;
  public int nextState;               // the next step of the running process
  /**
   * Set while a step of a state machine is in progress; a guarded state returns at once while it
   * is true, and the error and cancel states clear it.
   */
  private boolean stepRunning;
  public String sessionId;
  public SessionParams cacheEntry[];
  public FileParams pictureDetails[];  // the picture information of the remote pictures
  public String displayLabel;
  public int linecount;
  public String errorText;
  public int lastResult;              // the last result of the transfer engine
  /**
   * runTransfer and the preview states store the failed request number here; addStateInfo combines
   * it with lastResult to choose the error text.
   */
  public int errorStep;               // the transfer request that failed
  /**
   * Set when the error screen is left, so the next remote grid load runs its requests even if the
   * group looks cached.
   */
  public boolean firstcall;
  public int progress;
  public int progressMax;
  /**
   * animationOn and forwardMode are set and cleared as a pair throughout this class; they are
   * cleared when a state machine finishes, fails or its screen is left.
   */
  public boolean animationOn;
  public boolean forwardMode;
  private PictureUploader engine;
  /**
   * True once loadThumbnails has filled the cache; clearImageCache resets it, and screens 9 and 10
   * test it on entry to decide whether to empty the cache.
   */
  private boolean imagesAreReady = false;
  private boolean bigImageReplaced = false;  // bigImage was loaded from a file instead of the preview

  // screen definitions: pairs of definition words
  private int[] gEntries = {1, 0, -16777195, 0, 50397235, 1024, 241, 1, -16776955, 1, 50397235, 1025, 530, 4, -16727131,
      1028, -16760587, 1028, -16777211, 1028, -16694683, 1028, -16760315, 4, 9778, 5, 16842803, 1029, -16776923,
      5, -16776891, 5, 9490, 3, 16842803, 1027, -16531147, 3, -16612907, 1027, 145, 17, 50593843, 1041, 66371, 17,
      145, 20, 50479155, 1044, 66371, 20, 145, 21, 50528307, 1045, 66371, 21, 562, 16, 16826419, 1040, 33784035,
      16, 67273283, 16, 100843795, 16, 134299795, 16, 167838531, 16, 201458515, 16, 235028611, 16, 0, 4105, 0,
      4108, 0, 4109, 0, 4106, 0, 4107, 0, 4114, 49152112, 1030, 49152128, 1031, 49152064, 1032, 177, 14, 33800339,
      2062, 49203, 1038, 180374, 15, 561, 19, 4096372, 2067, 16990259, 1043, 33767987, 19};
  /**
   * Text table of the active language without its two-byte length header: byte 0 selects the
   * encoding, and pairs of 16-bit offsets, low byte first, bound each string.
   */
  public static byte[] languageData;

  /**
   * The displayable last shown by enterForm; commandAction drops events from any other, and the
   * state methods cast it to ViewCanvas to repaint it.
   */
  public Displayable current;

  public PicUp() {

    // Compile Information
    System.out.println("Compiled on " + "08/12/04 10:40:05");
    // Tries the device locale's language file first and then the English one; without either the
    // MIDlet ends, since every text lookup reads languageData.
    locale = System.getProperty("microedition.locale");
    loadLanguage(locale);
    if(languageData == null) {
      locale = "en";
      loadLanguage(locale);
      if(languageData == null) {
        destroyApp(true); 
      }
    }  
    // start the animation thread
    new TickThread( this ).start();
    
    // reset the Item Index that is currently displayed on screen
    nextScreenId = -1;

    // Initialize the Array to save the history of Forms
    callingStack = new Vector();

    // Initialize the Screen Command cache array
    commandStack = new Vector();

    // cache for textfield values
    fieldValues = new String[3];

    // set up Splash screens
    try{ivSplash = Image.createImage("/images/splash.png" );}  catch(Exception e){/* nothing to do */}

    // Record 1 of the store holds the two settings flags; when it cannot be read the defaults are
    // backlight on and thumbnail mode.
    settings = loadSelectionFlags( 1,2);
    if( settings != null && settings[0] )
    {
      Light.setLightOn();
    }
    // Twelve slots make one group, shown as a grid of three columns and four rows; names start
    // empty so the first loadThumbnails finds every slot out of date.
    thumbnail = new Image[12];
    thumbnailSlots = new int[12];
    ivPictureNames = new String[12];
    for(int lIndex = 0; lIndex < thumbnailSlots.length; lIndex++) {
      thumbnailSlots[lIndex] = -1;
      ivPictureNames[lIndex] = "";
    }
    // create the GUI Screen Buffer
    try
    {
      // Every canvas screen is composed here first by repaintBuffer and copied to the canvas by
      // paintBuffer.
      ivScreenBuffer = Image.createImage(130,130);
      ivGraphics = ivScreenBuffer.getGraphics();
    }
    catch(Exception e){/* nothing to do */}    
    // Runs after the buffer exists; it creates the transfer engine and resets every navigation
    // index.
    initState();    
  }

  // initializing
  private void initState()
  {
    // reset Animation variables
    animationOn = false;
    forwardMode = false;
    movingForward = true;
    animationToggle = true;
    pendingDelete = false;
    pictureIndex = 0;
    remotePictureIndex = 0;
    pictureOuterIndex = 0;
    // -1 matches no group, so the first remote grid load runs its requests.
    remoteOuterIndexOld = -1;
    // -1 matches no remote index, so the first preview is always fetched.
    previewIndex = -1;
    lastOuterIndex = 0;
    maxOuterIndex = 0;
    remoteOuterIndex = 0;
    // The busy text drawn while a screen has no wrapped label of its own.
    ivProcessText = ReadString(31);
    busy = false;
    // A new engine is created each time initState runs, with this MIDlet passed as its owner.
    engine = new PictureUploader(this);     // the transfer engine initialisation  
    busySeconds = 0;
  }  
  
  
  protected void startApp(){
    (getAppProperty("MIDlet-Vendor") + getAppProperty("MIDlet-Name")).hashCode();
    // Only the first start shows screen 6; a resume after pauseApp keeps the screen that was
    // shown.
    if(nextScreenId == -1) {
      showForm( 6 );
    }
  }
  
  protected void pauseApp() {
  // do nothing
  }

  protected void destroyApp(boolean unconditional) {
    // Only signals the platform; nothing is saved here, so the settings persist only through
    // leaving screen 5.
    notifyDestroyed();
  }

  // --------------------------------------------------------------------------
  // implementation of methods for the  commandAction()  method of the 
  // CommandListener interface
  // --------------------------------------------------------------------------
  public void commandAction(Command c, Displayable d) {
    // Check whether the command is send from the current form
    if (d != current) {
      return;
    }
    // A list item has no Command of its own, so its id comes from listItemCommands at the selected
    // index; the mask keeps bits 0 to 13, the target id plus the routing flags.
    if (c == List.SELECT_COMMAND) {
      handleCommand(((Integer) listItemCommands.elementAt(pictureList.getSelectedIndex())).intValue() & 0x00003FFF, false);
    }
    else{
      // Soft-key commands carry their id in the priority; only BACK-type commands count as input
      // commands, which handleCommand treats as a return when no routing bit is set.
      handleCommand(c.getPriority() & 0x00003FFF, c.getCommandType() == Command.BACK);
    }
  }
  
  // get the command index for a form ID, returns -1 if not found
  private int getIndexForFormID(int lForm)   {
    // Linear search on the screen id stored above the low byte; the unsigned shift keeps the
    // comparison free of sign bits.
    for (int lIndex = 0; lIndex < commandStack.size(); lIndex++) {
      if (((Integer) commandStack.elementAt(lIndex)).intValue() >>> 8 == lForm) {
        return lIndex;
      }
    }
    return -1;
  }
  
  // --------------------------------------------------------------------------
  // store the index of a selected command for a form 
  // --------------------------------------------------------------------------
  private void putCommandPosition(int lForm, int lPosition)   {
    // Example: screen 3 at position 2 gives 2 | 3<<8 = 770; positions must stay below 256 to keep
    // the screen id intact.
    int lValue = lPosition | (lForm << 8);
    int lIndex = getIndexForFormID(lForm);
    // One entry per screen: an unknown screen is appended, a known one is overwritten.
    if (lIndex == -1) {
      commandStack.addElement(new Integer(lValue));
    }
    else {
      commandStack.setElementAt(new Integer(lValue), lIndex);
    }
  }
  
  // --------------------------------------------------------------------------
  // get the position of used command for a form
  // --------------------------------------------------------------------------
  private int getCommandPosition(int lForm)   {
    int lIndex = getIndexForFormID(lForm);
    if (lIndex == -1) {
      // A screen that never stored a position starts at its first entry.
      return 0;
    }
    else {
      return ((Integer) commandStack.elementAt(lIndex)).intValue() & 0x000000FF;
    }
  }

  // --------------------------------------------------------------------------
  // put the selected Screen on the call stack
  // --------------------------------------------------------------------------
  public void pushScreen(int aScreen){
    callingStack.addElement(new Integer(aScreen));
  }
  
  // --------------------------------------------------------------------------
  // remove the last element from the Call stack and get the Screen_ID
  // --------------------------------------------------------------------------
  private int popScreen(){
    // Vector.lastElement throws on an empty vector, so every back command needs an earlier
    // matching push.
    int result = ((Integer) callingStack.lastElement()).intValue();
    callingStack.removeElementAt(callingStack.size() - 1);
    return result;  
  }

  // --------------------------------------------------------------------------
  // this method shows a form on the screen
  // --------------------------------------------------------------------------
  public void showForm(int aForm)  {
    // first leave the current screen (to clean up..)
    leaveForm();
    
    // set the current screen to this ID
    nextScreenId = aForm;
    
    // enter the screen
    enterForm();
  }
  
  // --------------------------------------------------------------------------
  // create the screen from its definition entries
  // --------------------------------------------------------------------------
  private Displayable createForm(int aForm) {
    // Starts with no screen; the first matching entry of a screen must create its canvas, form,
    // list or alert, because later entries add to lForm or form.
    Displayable lForm = null;
    int lIndex = 0;
    // Scans the whole table two words at a time, low word then high word, so a screen is assembled
    // from all its entries in table order.
    while (lIndex < gEntries.length) {
      int lCommandDefinitionLow = gEntries[lIndex++];
      int lCommandDefinitionHigh = gEntries[lIndex++];
      // The low 10 bits of the high word name the screen an entry belongs to; bits 10 to 13 are
      // routing flags that are copied into command ids.
      if (aForm == (lCommandDefinitionHigh & 0x03FF)) {
        
        // Position 0..3
        switch (lCommandDefinitionLow & 0x000F) {
          // The entry kind is the low nibble of the low word; a canvas gets the bits from 14 up as
          // one argument and a 14-bit id, the routing flags plus bits 4 to 13, as the other.
          case 0: // canvas
            lForm = new ViewCanvas(this, lCommandDefinitionLow >>> 14,
                (lCommandDefinitionHigh & 0x00003C00) | ((lCommandDefinitionLow >> 4) & 0x03FF));
            lForm.setCommandListener(this);
            // Kept so leaveForm knows the kind of the screen being left.
            screenflags = lCommandDefinitionLow;
            break;

          case 1: // form
            // Bits 4 to 13 hold the string index of the title.
            form = new Form(ReadString((lCommandDefinitionLow >> 4) & 0x03FF));
            lForm = form;
            lForm.setCommandListener(this);
            // A fresh field cache for this form; each text field entry appends to it.
            fieldIndexes = new Vector();
            screenflags = lCommandDefinitionLow;
            break;

          case 2: // list
          {
            int lListType;
            // Bits 4 to 7 pick the list type, 1 implicit, 2 exclusive, 3 multiple, while the title
            // index sits in bits 8 to 17.
            switch ((lCommandDefinitionLow >> 4) & 0x0000000F) {
              case 1:
                lListType = List.IMPLICIT;
                break;
              case 2:
                lListType = List.EXCLUSIVE;
                break;
              case 3:
                lListType = List.MULTIPLE;
                break;
              default:
                lListType = 0;
                break;
            }
            pictureList = new List(ReadString((lCommandDefinitionLow >> 8) & 0x03FF), lListType);
            listItemCommands = new Vector();
            lForm = pictureList;
            lForm.setCommandListener(this);
            screenflags = lCommandDefinitionLow;
            break;
          }

          case 3: // command
          {
            String lLabel;
            // Canvas labels go through decodeString with aShowOriginal set, so string 3 keeps its
            // text there, while ReadString turns index 3 into an empty label.
            if (lForm instanceof ViewCanvas)
            {
              lLabel = decodeString( ((lCommandDefinitionLow >> 4) & 0x03FF), true );
            }
            else
            { 
              lLabel = ReadString( (lCommandDefinitionLow >> 4) & 0x03FF ); 
            }  
            // The priority packs the bits from 25 up above bit 13, the routing flags in bits 10 to
            // 13 and the target id from bits 14 to 23; commandAction masks it with 0x3FFF later,
            // and bit 24 makes it a BACK command.
            lForm.addCommand(new com.siemens.mp.lcdui.Command(lLabel,
                ((((lCommandDefinitionLow >> 24) & 0x00000001) == 1) ? Command.BACK : Command.SCREEN),
                ((lCommandDefinitionLow >>> 25) << 13) | (lCommandDefinitionHigh & 0x00003C00) | ((lCommandDefinitionLow >> 14) & 0x03FF),
                Resource.getCenterKeyIcon(1)));
            break;
          }

          case 4: // text field
          {
            int lItemType;
            // Bits 22 and up select the input constraint; unknown values fall back to ANY.
            switch (lCommandDefinitionLow >>> 22) {
              case 0:
                lItemType = TextField.ANY;
                break;
              case 1:
                lItemType = TextField.EMAILADDR;
                break;
              case 2:
                lItemType = TextField.NUMERIC;
                break;
              case 3:
                lItemType = TextField.PASSWORD;
                break;
              case 4:
                lItemType = TextField.PHONENUMBER;
                break;
              case 5:
                lItemType = TextField.URL;
                break;
              default:
                lItemType = TextField.ANY;
                break;
            }
            // Records the field's position on the form in the low byte and its fieldValues slot
            // above it, so position 1 and slot 2 give 1 | 2<<8 = 513.
            fieldIndexes.addElement(new Integer(form.size() | ((lCommandDefinitionHigh >>> 10) << 8)));
            // The initial text comes from the slot, so a value typed earlier reappears; bits 14 to
            // 21 give the maximum size.
            form.append(new TextField(ReadString((lCommandDefinitionLow >> 4) & 0x03FF), 
                fieldValues[lCommandDefinitionHigh >>> 10], 
                (lCommandDefinitionLow >> 14) & 0x000000FF, lItemType));
            break;
          }
          
          case 5: // text or list entry
            // Appends to the open form if there is one, otherwise to the open list; leaveForm
            // clears whichever was left, which routes the entry to the screen being built.
            if (form != null) {
              form.append(ReadString((lCommandDefinitionLow >> 4) & 0x03FF));
              break;
            }
            if (pictureList != null) {
              pictureList.append(ReadString( (lCommandDefinitionLow >> 4) & 0x03FF ), null);
              // The item's command id packs the target from bits 14 to 23 with the routing flags,
              // the same layout as a command's priority.
              listItemCommands.addElement(new Integer(((lCommandDefinitionLow >> 14) & 0x03FF) | 
                  (lCommandDefinitionHigh & 0x00003C00)));
            }
            break;
          
          case 6: // alert
          {
            Alert lAlert = new Alert(ReadString((lCommandDefinitionLow >> 4) & 0x03FF));
            // Screen 0 shows string 1 followed by fixed text, screen 15 shows errorText when set
            // and string 25 otherwise, and every other alert uses the string in bits 14 to 23.
            if (aForm == 0)
            {
              lAlert.setString(ReadString(1) + "\n" + "00.08" + " " + "LG3");
            }
            else if( aForm == 15 )
            {
              if(errorText != null)
              {
                lAlert.setString(errorText);
              }
              else
              {
                lAlert.setString(ReadString(25));
              }
            }
            else
            {
              lAlert.setString(ReadString((lCommandDefinitionLow >> 14) & 0x03FF));
            }
            // The top byte counts 50 ms steps: a value of 40 gives 2000 ms, and 0 keeps the alert
            // until it is dismissed.
            int lTimeBetweenChange = (lCommandDefinitionLow >>> 24) * 50;
            lAlert.setTimeout(lTimeBetweenChange == 0 ? Alert.FOREVER : lTimeBetweenChange);
            lForm = lAlert;
            break;
          }

          default:
            break;
        }     // end switch
      }       //end if
    }         // end while( lIndex < gEntries.length )

    // restore the last selected position of the list
    if (lForm instanceof List &&  
        (((screenflags >> 4) & 0x0000000F) == 1)) {
      // Only implicit lists restore the position leaveForm saved; a stored position past the end
      // is clamped to the last entry.
      int lPosition = getCommandPosition(aForm);
      if (lPosition >=  pictureList.size()) {
        lPosition = pictureList.size() - 1;
      }
      // On an empty list the clamp yields -1, and the exception setSelectedIndex throws for it is
      // ignored.
      try {
        pictureList.setSelectedIndex(lPosition, true);
      }
      catch (Exception e){/* nothing to do */}
    }
    // The caller decides how the result is shown; createForm itself leaves current unchanged.
    return lForm;
  }
  
  // --------------------------------------------------------------------------
  // create and switch to the screen
  // --------------------------------------------------------------------------
  private void showDisplayable(int aForm){
    // Shows a screen without leaveForm, enterForm or the back stack, so nextScreenId and current
    // keep naming the previous screen and commandAction ignores commands of the new one.
    Display.getDisplay(this).setCurrent(createForm(aForm));
  }
  
  // --------------------------------------------------------------------------
  // append the error description for the failed transfer request
  // --------------------------------------------------------------------------
  private void addStateInfo(Displayable lForm) {
    // errorStep is the failed request number; lastResult 2, and also 3 for step 2 or 10 for step
    // 5, picks a specific text, step 6 always gets string 50, and every other case string 51.
    switch (errorStep) {
      case 1:
        if(lastResult == 2){
          ((Form) lForm).append(ReadString(22));}
        else{
          ((Form) lForm).append(ReadString(51));}
        break;

      case 2:
        if(lastResult == 2){
          ((Form) lForm).append(ReadString(54));}
        else if (lastResult == 3){
          ((Form) lForm).append(ReadString(55));}
        else
        {
          ((Form) lForm).append(ReadString(51));
        }
        break;

      case 3:
        if(lastResult == 2){
          ((Form) lForm).append(ReadString(10));}
        else{
          ((Form) lForm).append(ReadString(51));}
        break;

      case 4:
        if(lastResult == 2){
          ((Form) lForm).append(ReadString(5));}
        else{
          ((Form) lForm).append(ReadString(51));}
        break;

      case 5:
        if(lastResult == 2){
          ((Form) lForm).append(ReadString(34));}
        else if (lastResult == 10){
          ((Form) lForm).append(ReadString(33));}
        else{
          ((Form) lForm).append(ReadString(51));}
        break;

      case 6:
        ((Form) lForm).append(ReadString(50));
        break;

      case 7:
        if(lastResult == 2){
          ((Form) lForm).append(ReadString(7));}
        else{
          ((Form) lForm).append(ReadString(51));}
        break;

      default:
        ((Form) lForm).append(ReadString(51));
        break;

    }  // end switch
  } // end subroutine

  private void enterForm() {
    // Builds the screen for nextScreenId; the first switch adjusts its content, the second starts
    // a state machine or falls back to another screen with an alert.
    Displayable main = current = createForm(nextScreenId);
    Alert dialog = null;
    // set the status to no transaction by default
    busySeconds = 0;
 
    switch (nextScreenId) {
      case 0:
      {
        ((Form) main).delete(0);    // delete the label of the ver screen
        // Format  the label string in about_form
        StringBuffer label = new StringBuffer(ReadString(1));
        // Each marker is three characters long, so three deletes at the found position remove it
        // before the insert; only the first occurrence of each marker is replaced.
        String info = label.toString();
        int cp;
        //check if the pattern %1% is in the string
        if((cp = info.indexOf("%1%")) != -1){
          label.deleteCharAt(cp);
          label.deleteCharAt(cp);
          label.deleteCharAt(cp);
          label.insert(cp,getAppProperty("MIDlet-Version"));
        }
        //check if the pattern %2% is in the string
        info = label.toString();
        if((cp = info.indexOf("%2%")) != -1){
          label.deleteCharAt(cp);
          label.deleteCharAt(cp);
          label.deleteCharAt(cp);
          label.insert(cp,"2004 - 08 - 12");
        }
        ((Form) main).append(label.toString());
        break;
      }

      case 3:
      case 4:
        // Screens 3 and 4 stop any animation left running.
        animationOn = false;
        forwardMode = false;
        break;

      case 5:
        // Shows the stored settings as the list's selection; leaveForm writes them back when the
        // screen is left.
        pictureList.setSelectedFlags(settings);
        break;
        
      case 6:    // Logo display during startup
        try{
          // A missing image leaves ivScreenImage unchanged; leaveForm clears it when screens 6 to
          // 8 are left.
          ivScreenImage = Image.createImage("/images/hglogo.png");
        }catch(Exception e){/* nothing to do */}
        break;

      case 7:    // Logo display during startup
        try{
          ivScreenImage = Image.createImage("/images/siemens/logo.png");
        }catch(Exception e){/* nothing to do */}
        break;

      case 8:    // Splash display during startup
        try{
          // The splash is handed over and its field cleared, so it can be shown only once.
          ivScreenImage = ivSplash;
          ivSplash = null;     // free up memory
        }catch(Exception e){/* nothing to do */}
        break;

      case 14:     // error description
        // State 0 keeps the state machines idle while the error text is shown.
        nextState = 0;
        addStateInfo(main);
        break;

      case 17:
      case 20:
      case 21:     // file name and size of the chosen pictures
      {
        // Screen 17 lists every selected picture, one name per line, with the sum of their file
        // sizes; screens 20 and 21 describe the single picture at lastPictureIndex.
        if (nextScreenId == 17) {
          try {
            StringBuffer lNames = new StringBuffer();
            int lTotalSize = 0;
            FileConnection connection = null;
            try {
              try {
                for (int i = 0; i < selectedPictures.length; i++) {
                  lNames.append(selectedPictures[i]);
                  lNames.append('\n');
                  connection = (FileConnection) Connector.open("file:///0:/Pictures/" + selectedPictures[i], Connector.READ);
                  // Sizes are summed across the files; a failure ends the loop, but the text is
                  // still appended with what was gathered so far.
                  lTotalSize += connection.fileSize();
                }
              }
              finally {
                if (connection != null) {
                  connection.close();
                }
              }
            }
            catch (Exception e) {}
            form.append(ReadString(23) + " " + lNames.toString() + "\n" + ReadString(48) + " " + lTotalSize + " " + ReadString(4));
          }
          catch (Exception e) {}
          break;
        }
        FileConnection connection = null;
        try {
          String path = "file:///0:/Pictures/" + pictures[lastPictureIndex];
          try {
            connection = (FileConnection) Connector.open(path);
            form.append(ReadString(23) + " " + pictures[lastPictureIndex] + "\n" + ReadString(48) + " "
                + connection.fileSize() + " " + ReadString(4));
          }
          catch (Exception e) {}
        }
        finally {
          try {
            connection.close();
          }
          catch (Exception e) {}
        }
        break;
      }

      default:
        break;

    } // end switch

    switch (nextScreenId) {
      case 9:  // the Thumbnails overview
        // A cache not marked ready is emptied so loadThumbnails reloads the current group.
        if ( !imagesAreReady )
        {
          clearImageCache();
        }
        loadPictureList();
        // With pictures, state 17 starts the thumbnail loading steps; the thread is started only
        // if no animation is running yet.
        if ( pictures != null && pictures.length > 0 )
        {
          nextState = 17;
          if(!animationOn && !forwardMode ) 
          {
            animationOn = true;
            forwardMode = true;
            ((ViewCanvas)main).startThread();
          }
          break;
        }
        // there are no pictures so we have to show an informational message
        dialog = new Alert(ReadString(2), ReadString(24), null, AlertType.INFO);
        // Falls back to screen 3 with an information alert over it; nextScreenId changes without
        // leaveForm, so the canvas just built is dropped.
        nextScreenId = 3;
        main = createForm(nextScreenId);
        break;

      case 10:  // remote thumbnails
      {
        // The remote grid shares the thumbnail cache, so a cache holding local thumbnails is
        // cleared first.
        if ( imagesAreReady )
        {
          clearImageCache();
        }
        animationOn = true;
        forwardMode = true;
        stepRunning = false;
        // Priorities 3, 6, 7 and 20 have no routing bits, so they reach handleCommand's switch:
        // preview, remote info, remote delete and back to screen 3.
        main.addCommand(new Command(ReadString(14), Command.SCREEN, 3));
        main.addCommand(new Command(ReadString(9), Command.SCREEN, 6));
        main.addCommand(new Command(ReadString(6), Command.SCREEN, 7));
        // The back label is decoded with aShowOriginal set so string 3 is not blanked.
        String lBackLabel = "";
        if(main instanceof ViewCanvas) {
          lBackLabel = decodeString(3, true);
        }
        main.addCommand(new Command(lBackLabel, Command.SCREEN, 20));
        ((ViewCanvas)main).startThread();
        // State 11 begins the remote loading steps of processLoadState.
        nextState = 11;
        break;
      }

      case 11:  // upload of the chosen pictures
        // Proceeds when pictures are selected, or in thumbnail mode, where uploadPicture is called
        // with null; otherwise the user is sent to the picture list with an alert.
        if (selectedPictures != null && selectedPictures.length > 0 || !settings[1])
        {
          animationOn = true;
          forwardMode = true;
          stepRunning = false;
          ((ViewCanvas)main).startThread();
          nextState = 1;
          break;
        }
        dialog = new Alert(ReadString(2), ReadString(27), null, AlertType.INFO);
        nextScreenId = 16;
        main = createForm(nextScreenId);
        // Screen 16 is filled here directly because enterForm's own case 16 does not run for it;
        // each entry carries command id 5, the info command.
        for(int lIndex = 0; lIndex < pictures.length; lIndex++) 
        {
          ((List)main).append(pictures[lIndex], null);
          listItemCommands.addElement(new Integer(5));
        }
        break;

      case 12:  // the display of one picture (big)
        // The picture names are reloaded on every entry, including the re-entries handleKey makes
        // while stepping through pictures.
        loadPictureList();
        if (pictures != null && pictures.length > 0)
        {
          animationOn = true;
          forwardMode = true;
          // State 20 starts the viewer steps of processImageState.
          nextState = 20;
          ((ViewCanvas)main).startThread();
          break;
        }
        dialog = new Alert(ReadString(2), ReadString(24), null, AlertType.INFO);
        nextScreenId = 3;
        main = createForm(nextScreenId);
        break;

      case 13:  // preview of a remote picture
      {
        // State 14 first checks whether the preview of remoteSelection is already loaded.
        nextState = 14;
        animationOn = true;
        forwardMode = true;
        stepRunning = false;
        // Priorities 6, 7, 12 and 22 lead to remote info, remote delete, proposing a save name and
        // back to screen 10.
        main.addCommand(new Command(ReadString(9), Command.SCREEN, 6));
        main.addCommand(new Command(ReadString(6), Command.SCREEN, 7));
        main.addCommand(new Command(ReadString(35), Command.SCREEN, 12));
        String lBackLabel = "";
        if(main instanceof ViewCanvas) {
          lBackLabel = decodeString(3, true);
        }
        main.addCommand(new Command(lBackLabel, Command.SCREEN, 22));
        ((ViewCanvas)main).startThread();
        break;
      }

      case 16:  // the Pictures list
        loadPictureList();
        if (pictures != null && pictures.length > 0)
        {
          // Each picture becomes an entry with command id 5; a kept selection is restored only if
          // the number of entries still matches it.
          for(int lIndex = 0; lIndex < pictures.length; lIndex++) 
          {
            ((List)main).append(pictures[lIndex], null);
            listItemCommands.addElement(new Integer(5));
          }
          if(pictureSelection != null && pictureSelection.length == pictureList.size()) 
          {
            ((List)main).setSelectedFlags(pictureSelection);
          }
          break;
        }
        dialog = new Alert(ReadString(2), ReadString(24), null, AlertType.INFO);
        nextScreenId = 3;
        main = createForm(nextScreenId);
        break;

      case 18:
        // Screen 18 runs the remote delete steps starting at state 22.
        animationOn = true;
        forwardMode = true;
        stepRunning = false;
        nextState = 22;
        ((ViewCanvas)main).startThread();
        break;

      default:
        break;

    } // end switch

    // routine executed for most of the screens entered
    if (main != null) {
      current = main;   // save the current displayable for the CommandListener
      if (dialog != null) {
        Display.getDisplay(this).setCurrent(main);   // queued, as the soft-key menu's re-show is: the dialog comes after it
        Display.getDisplay(this).setCurrent(dialog);
      }
      else {
        Display.getDisplay(this).setCurrent(main);
      }
    } // end if

  } // end enterForm

  // --------------------------------------------------------------------------
  // Subroutine to leave the form. Saves the current entered values and sets
  // the values on the next Form
  // --------------------------------------------------------------------------
  private void leaveForm(){

    // Cleans up after the screen nextScreenId still names; showForm runs this before it changes
    // the id.
    switch (nextScreenId)
    {
      case 5:
        // The two settings flags are read back from the list, saved to record 1 and applied to the
        // backlight.
        pictureList.getSelectedFlags( settings );
        saveSelectionFlags( settings, 1 );
        if( settings[0] )
        {
          if( settings[0] )
            Light.setLightOn();
        }
        else
          Light.setLightOff();
        break;

      case 6:
      case 7:
      case 8:
        // Leaving the logo and splash screens stops the animation and drops the image.
        animationOn = false;
        forwardMode = false;
        ivScreenImage = null;
        break;

      case 9:
        animationOn = false;
        forwardMode = false;
        busy = false;
        progress = 0;
        progressMax = 0;
        break;

      case 10:
        busy = false;
        progress = 0;
        progressMax = 0;
        break;

      case 11:
        // Leaving the upload screen clears the selection and the delete mark, so every new upload
        // starts from a fresh choice.
        stepRunning = false;
        animationOn = false;
        forwardMode = false;
        busy = false;
        pendingDelete = false;
        selectedPictures = null;
        selectedPosition = 0;
        progress = 0;
        progressMax = 0;
        break;

      case 12:
        busy = false;
        progress = 0;
        progressMax = 0;
        break;

      case 13:
        busy = false;
        progress = 0;
        progressMax = 0;
        break;

      case 14:
        // Leaving the error screen clears the error and sets firstcall so the next remote grid
        // load is not skipped.
        errorText = null;
        lastResult = 0;
        errorStep = 0;
        firstcall = true;
        break;

      case 16:
        pictureSelection = null;
        // Keeps the selection so re-entering screen 16 can restore it, and names the selected
        // pictures for a following upload, info or delete.
        pictureSelection = new boolean[pictureList.size()];
        pictureList.getSelectedFlags( pictureSelection );
        selectedPictures = getSelectedNames( pictureList );
        break;

      case 18:
        // After a remote delete the grid starts over at the first picture of group 0 with an empty
        // cache.
        clearImageCache();
        movingForward = true;
        remotePictureIndex = 0;
        remoteSelection = 0;
        remoteOuterIndex = 0;
        break;

      default:
        break;
    } // end switch

    // now save the entered values of the screen that is left
    switch (screenflags & 0x0000000F) {

      // Saves by the kind of screen left: a form copies every tracked text field into its
      // fieldValues slot, a list remembers its position.
      case 1: // form
        // Data structure for the field index:
        // low byte: field position on the form
        // higher bits: index into fieldValues
        for (int lIndex = 0; lIndex < fieldIndexes.size(); lIndex++) {
          int lIndexValue = ((Integer) fieldIndexes.elementAt(lIndex)).intValue();
          // Example: an entry of 513 copies the text field at position 1 into fieldValues[2].
          fieldValues[lIndexValue >> 8] = ((TextField) form.get(lIndexValue & 0xFF)).getString();
        }
        fieldIndexes = null;
        form = null;
        break;

      case 2: // list
        // Only implicit lists keep their position; the back path clears this nibble first so its
        // reset to 0 is not overwritten.
        if (((screenflags >> 4) & 0x0000000F) == 1) {
          // save the position in the menu
          putCommandPosition(nextScreenId, pictureList.getSelectedIndex());
        }
        // Clearing these lets createForm route later text entries to a form again.
        pictureList = null;  
        listItemCommands = null;
        break;

      default:
        break;

    } // end switch

  } // end leaveForm

  /**
   * Routes a command id: bit 0x400 opens the target screen after pushing the current one, bit
   * 0x800 only shows it, other non-zero ids of non-back commands run an action, and all that
   * remains returns to the previous screen.
   */
  public void handleCommand(int lCommandId, boolean lInputCommand){
    if ((lCommandId & 0x400) != 0){  
      // handle next form commands
      pushScreen(nextScreenId);
      // Target 16, the picture list, is replaced by the thumbnail grid, screen 9, unless list mode
      // is set in settings[1]; so id 0x410 pushes the current screen and opens 9 in thumbnail
      // mode.
      if( (lCommandId & 0x000003FF) == 16 && !settings[1] )
      {
        showForm( 9 );
        return;
      }
      showForm(lCommandId & 0x000003FF);
      return;
    }
    if ((lCommandId & 0x800) != 0){  
      showDisplayable(lCommandId & 0x000003FF);
      return;
    }
    if (!lInputCommand && lCommandId != 0) {

      switch(lCommandId & 0x000003FF){   

        case 1:
          destroyApp(true);
          break;
        case 2:
          showForm( 12 ); 
          break;
        case 3:
          showForm( 13 ); 
          break;
        // Command 8 marks a delete and falls through into command 4, so both share the selection
        // code before opening screen 11.
        case 8:
          pendingDelete = true;
        case 4:
          // From the list the checked names are taken, from screen 17 the existing selection is
          // kept, and anywhere else the single picture at lastPictureIndex is used.
          if( nextScreenId == 16 )
          {
            selectedPictures = getSelectedNames( (List)current );
          }
          else if( nextScreenId != 17 )   // the Info of the list holds its selection already
          {
            selectedPictures = new String[1];
            selectedPictures[0] = pictures[ lastPictureIndex ];
          }
          showForm( 11 );
          break;
        case 5:
          // Info: from the list it needs at least one checked entry and opens screen 17; from the
          // grid it opens 20, from anywhere else 21.
          if( nextScreenId == 16 )
          {
            selectedPictures = getSelectedNames( (List)current );
            if( selectedPictures != null && selectedPictures.length > 0 )
            {
              showForm( 17 );
            }
            break;
          }
          if( nextScreenId == 9 )
          {
            showForm( 20 );
            break;
          }
          showForm( 21 );
          break;
        case 6:
        {
          // The remote name and size are shown from after the first '=', so a size entry of
          // size=2048 displays 2048.
          String nameLine = pictureDetails[ remoteSelection ].name;
          String sizeLine = pictureDetails[ remoteSelection ].size;
          showAlert(ReadString(9), 
              ReadString(23) + " " + nameLine.substring(nameLine.indexOf('=')+1) + 
              "\n" + ReadString(48) + " " + 
              sizeLine.substring(sizeLine.indexOf('=')+1) + " " + ReadString(4) );            
          break;
        }
        case 7:
          showForm( 18 );
          break;
        case 9:  // delete the chosen pictures
        {
          // In list mode every selected file is deleted, a failure on one file is ignored, and the
          // list screen is rebuilt.
          if( settings[1] )
          {
            if( nextScreenId != 16 )
            {
              selectedPictures = new String[1];
              selectedPictures[0] = pictures[ lastPictureIndex ];
            }
            else
            {
              selectedPictures = getSelectedNames( (List)current );
            }

            FileConnection connection = null;
            try
            {
              for(int i = 0;i < selectedPictures.length;i++)
              {
                String path = "file:///0:/Pictures/" + selectedPictures[i];
                try
                {
                  connection = (FileConnection) Connector.open(path,Connector.READ_WRITE);
                  connection.delete();
                  connection.close();
                } 
                catch(Exception e){}
              }
            }
            finally
            {
              if(connection != null)
                try {connection.close();}
                catch (Exception e){}
            }
            showForm( 16 );
            break;
          }
          animationOn = false;
          forwardMode = false;
          // In grid mode the file under the cursor is deleted, its index computed from group and
          // slot, so slot 4 of group 1 is picture 16.
          String name = pictures[ pictureIndex + pictureOuterIndex*12 ];
          FileConnection connection = null;
          try
          {
            String path = "file:///0:/Pictures/" + name;
            try
            {
              connection = (FileConnection) Connector.open(path,Connector.WRITE);
              connection.delete();
            }
            catch(Exception e){}
          }
          finally
          {
            if(connection != null)
              try {connection.close();}
              catch (Exception e){}
            clearImageCache();
          }
          // Steps the cursor back one picture unless it was on the first.
          if( lastPictureIndex > 0 ) movePrevThumbnail();
          try{Thread.sleep( 100 );}catch( Exception e ) {}
          showForm( 9 );
          break;
        }
        case 10:  // select all entries
          // Checks every entry of the list and keeps the flags in pictureSelection.
          pictureSelection = new boolean[pictureList.size()];
          for( int lIndex = 0; lIndex < pictureSelection.length; lIndex++) {
            pictureSelection[lIndex] = true;
          }
          pictureList.setSelectedFlags( pictureSelection );
          break;
        case 11:  // invert the selection
          // Reads the current flags, negates each and writes them back, so three of five checked
          // become the other two.
          pictureSelection = new boolean[pictureList.size()];
          pictureList.getSelectedFlags( pictureSelection );
          for( int lIndex = 0; lIndex < pictureSelection.length ; lIndex++) {
            pictureSelection[lIndex] = !pictureSelection[lIndex];
          }
          pictureList.setSelectedFlags( pictureSelection );
          break;
        case 12:  // propose a file name for saving the preview
        {
          // Takes the remote name after '=', drops any folder and replaces everything from the
          // first '.' with .jpg, so name=dir/a.b.png becomes a.jpg, stored in fieldValues[2] for
          // screen 19.
          fieldValues[2] = fileNamePart(pictureDetails[remoteSelection].name.substring(pictureDetails[remoteSelection].name.indexOf('=')+1));
          StringBuffer lJpgName = new StringBuffer(fieldValues[2].substring(0,fieldValues[2].indexOf('.')));
          lJpgName.append(".jpg");
          fieldValues[2] = new String(lJpgName);
          showForm( 19 );
          break;
        }
        case 13:  // save the preview into the picture folder
        {
          // The first item of the save form is read as the name; an empty name, '.' or '..'
          // returns to screen 13.
          String lFileName = fileNamePart(((TextField) form.get(0)).getString());
          if( lFileName.length() == 0 || lFileName.equals(".") || lFileName.equals("..") )
          {
            showForm( 13 );
            break;
          }
          int lAvailable = 0;
          FileConnection connection = null;
          boolean lFileExistent = false;
          try
          {
            connection = (FileConnection) Connector.open("file:///0:/Pictures", Connector.READ);
            // Checks the folder's free space and whether the target exists before writing; a
            // failed check leaves 0 free bytes, which blocks the save.
            lAvailable = (int) connection.availableSize();
            connection.close();
            connection = (FileConnection) Connector.open("file:///0:/Pictures/" + lFileName, Connector.READ);
            lFileExistent = connection.exists();
            connection.close();
          }
          catch(Exception e){}
          finally
          {
            if(connection != null)
              try {connection.close();}
              catch (Exception e){}
          }
          // The save needs strictly more free bytes than the preview buffer holds.
          if( lAvailable <= engine.data.length )
          {
            showAlert(ReadString(2), ReadString(26));
            break;
          }
          if( lFileExistent )
          {
            showAlert(ReadString(2), ReadString(13));
            break;
          }
          OutputStream fOutputStream = null;
          try
          {
            String path = "file:///0:/Pictures/" + lFileName;
            try
            {
              connection = (FileConnection) Connector.open(path,Connector.WRITE);
              // Creates the file and writes the preview bytes; an error is ignored and screen 13
              // is shown again in either case.
              connection.create();
              fOutputStream = connection.openOutputStream();
              fOutputStream.write(engine.data,0,engine.data.length);
            }
            catch(Exception e){}
          }
          finally
          {  // Close the connection
            try
            {
              if(fOutputStream != null) fOutputStream.close();
              if(connection != null) connection.close();
            }
            catch (Exception e){}
            showForm( 13 );
          }
          break;
        }
        case 14:  // show the first selected picture
        {
          // Opens the viewer at the first checked picture, so index 25 becomes group 2, slot 1;
          // with nothing checked nothing happens.
          pictureSelection = new boolean[pictureList.size()];
          pictureList.getSelectedFlags( pictureSelection );
          boolean lNotFound = true;
          for( int lIndex = 0; lIndex < pictureSelection.length; lIndex++) {
            if( pictureSelection[lIndex])
            {
              lNotFound = false;
              lastPictureIndex = lIndex;
              break;
            }
          }
          if( lNotFound ) break;
          lastOuterIndex = (pictures.length-1)/12;
          pictureOuterIndex = lastPictureIndex/12;
          pictureIndex = lastPictureIndex%12;
          showForm( 12 );
          break;
        }
        case 15:
          // Returns to the list in list mode and to the thumbnail grid otherwise.
          if( settings[1] )
          {
            showForm( 16 );
            break;
          }
          showForm( 9 );
          break;
        // Back commands added at run time carry ids 20 to 23, which lead to screens 3, 9, 10 and
        // 16.
        case 20:
          showForm( 3 );
          break;
        case 21:
          showForm( 9 );
          break;
        case 22:
          showForm( 10 );
          break;
        case 23:
          showForm( 16 );
          break;
        default:
          break;

      } // end inner switch
      return;
    }
    // standard input command like the back softkey was pressed
    putCommandPosition(nextScreenId, 0);
    // Clears the list type so leaveForm does not save the current position over the 0 just stored.
    screenflags &= ~0xF0;
    showForm(popScreen());

  } // end handleCommand

  // the file name without any folder part
  private static String fileNamePart(String aPath) {
    // Cuts after the last slash or backslash: a/b\c.jpg gives c.jpg, and a name without separators
    // comes back whole.
    int lSeparator = Math.max(aPath.lastIndexOf('/'), aPath.lastIndexOf('\\'));
    return aPath.substring(lSeparator + 1);
  }

  private String[] getSelectedNames(List aList) {
    // getSelectedFlags returns the number of checked entries, which sizes the result exactly.
    String[] lSelectedNames = new String[aList.getSelectedFlags(new boolean[aList.size()])];
    int lCount = 0;
    for (int lIndex = 0; lIndex < aList.size(); lIndex++) {
      if (aList.isSelected(lIndex)) {
        lSelectedNames[lCount] = aList.getString(lIndex);
        lCount++;
      }
    }
    return lSelectedNames;
  }

  //(re)paint the Progress Indicator
  private void drawProgressBar( Graphics graphics)
  {
    // Drawn only while busy with a known maximum; the fill width is 120 * (progress * 100 /
    // progressMax) / 100 in integer steps, so 60 of 100 fills 72 pixels.
    if( progressMax >= 1 && busy )
    {
      graphics.setColor(0x00000000);
      graphics.drawRect( 5, 115, 120, 10 ); 
      graphics.fillRect( 5, 115, 120*(progress*100/progressMax)/100, 10 );
    }
  }

  public void setProgress( int lProgress, int lMax )
  {
    // Redraws synchronously, so current must be a ViewCanvas when this is called.
    progress = lProgress;
    progressMax = lMax;
    repaintBuffer();
    ((ViewCanvas)current).repaint();
    ((ViewCanvas)current).serviceRepaints();
  }
    
  //(re)paint the Thumbnail Images with correct position
  private void addThumbnailsOnScreen( int aIndex, Graphics aGraphics)
  {
    // Slot i is centred at x 24 + 42*(i%3), y 16 + 29*(i/3), so slot 4 sits at 66, 45; the slot
    // under the cursor is skipped while animationToggle is false.
    for( int loop = 0; thumbnail != null && loop < thumbnail.length; loop++)
    {
      if( thumbnail[loop] != null && ( loop != aIndex || animationToggle ) )
      {
        aGraphics.drawImage(thumbnail[loop],
            24 + 42*(loop%3),
            16 + 29*(loop/3),
            Graphics.HCENTER|Graphics.VCENTER);
      }
    }
    // draw cursor
    aGraphics.setColor(0x00000000); 
    // The cursor frame is 38 by 29 pixels at the same grid pitch as the thumbnails.
    aGraphics.drawRect(5 + 42*(aIndex%3),
        1 + 29*(aIndex/3),
        38,29);
    aGraphics.setColor(0x00000000);
  }
  
  //Update the Animation Toggle for Flickering effects
  private void updateToggle()
  {
    ivAnimationStep++;
    // The toggle flips on every fifth call.
    if( ivAnimationStep % 5 == 0 ) animationToggle = !animationToggle;
    if( ivAnimationStep >= Integer.MAX_VALUE )
    {
      ivAnimationStep = 0;
    }
  }

  //Wrap a String to fit in visible Screen area and show it
  private void wrapProgressText( String src )
  {
    // Greedy word wrap at 128 pixels of the default font: words are taken up to and including each
    // space, a line that would overflow is flushed into displayLabel with a newline, and linecount
    // counts the lines; any exception, such as current not being a ViewCanvas, ends the wrap
    // silently.
    String lTempString = src;
    String lLine = "";
    try
    {
      displayLabel = "";
      linecount = 1;
      while( true ) 
      {
        // The last word, with no space after it, finishes the label and triggers an immediate
        // repaint.
        int lIndex = lTempString.indexOf( " " ); 
        if( lIndex < 0 )
        {
          if( Font.getDefaultFont().stringWidth( lLine + lTempString ) > 128 )
          {
            String tt = lLine + lTempString;
            if( ( tt.indexOf( '\n' ) < 0 ) ) lLine
                = lLine + '\n'; //cut the element
            src = lLine + lTempString;
            linecount++;
          }
          else
          {
            src = lLine + lTempString;
          }
          displayLabel = displayLabel+src;
          repaintBuffer();
          ((ViewCanvas)current).repaint();
          ((ViewCanvas)current).serviceRepaints();
          return;
        }
        if( Font.getDefaultFont().stringWidth( lLine + lTempString.substring( 0, lIndex+1 ) ) > 128 )
        {
          String tt = lLine + lTempString.substring( 0, lIndex+1 );
          // Text that already holds a newline is flushed without adding another.
          if( tt.indexOf( '\n' ) > 0 )
          {
            displayLabel = displayLabel+lLine;
            lLine = lTempString.substring( 0, lIndex+1 );
          }
          else
          {
            String tts = lLine + '\n'; //cut the element
            displayLabel = displayLabel+tts;
            lLine = lTempString.substring( 0, lIndex+1 );
          }
          linecount++;
        }
        else
        { 
          String tt = lLine + lTempString.substring( 0, lIndex+1 );
          if( ( tt.indexOf( '\n' ) > 0 ) ) 
          {
            displayLabel = displayLabel+lLine;
            lLine = lTempString.substring( 0, lIndex+1 );
          }
          else lLine =lLine + lTempString.substring( 0, lIndex+1 );
        }
        // Moves past the word just handled and its trailing space.
        lTempString = lTempString.substring( lIndex + 1 ); 
      }
    }
    catch( Exception e )
    { // nothing to do 
    }
  }
  
  //--------------------------------------------------------------------------------- load  the Filenames of the gallery pictures ---------------------
  private boolean loadPictureList()
  {
    // pictures is null after a failure and an empty array for a folder without pictures; true
    // comes back only when at least one picture was found.
    boolean pictureload = false;
    pictures = null;
    FileConnection connection = null;
    FileConnection rootdir = null;
    try
    {
      //connect Pictures folder
      rootdir = (FileConnection) Connector.open("file:///0:/Pictures", Connector.READ);

      //listing files in the folder
      Enumeration filelist = rootdir.list();
      Vector list = new Vector();
      while(filelist.hasMoreElements())
      {
        String path = (String)filelist.nextElement();
        if(connection != null) connection.close();   // the previous file's
        // Each entry is opened to tell folders from files; only .png, .jpg, .gif and .bmp files,
        // in any letter case, are kept.
        connection = (FileConnection)Connector.open("file:///0:/Pictures/"+path, Connector.READ);
        if(!connection.isDirectory() &&
            ( path.toLowerCase().endsWith(".png") ||
              path.toLowerCase().endsWith(".jpg") ||
              path.toLowerCase().endsWith(".gif") ||
              path.toLowerCase().endsWith(".bmp") ) )
        {
          list.addElement(path);
        }
      }
      pictures = new String[list.size()];
      list.copyInto(pictures);
      if( pictures != null && pictures.length > 0 ) pictureload = true;
    }
    catch(Exception e)
    {
    }
    finally
    {
      try
      {
        if(rootdir != null) {
          rootdir.close();
        }
        if(connection != null){
          connection.close();
        }
      }
      catch (Exception e){}
    }
    return pictureload;
  }

  //--------------------------------------------------------------------------------- load  the 12 gallery thumbnails of the current group ------------
  private boolean loadThumbnails()
  {
    // Marks busy and repaints at once so the busy text is on screen during the slow decoding.
    busy = true;
    ((ViewCanvas)current).repaint();
    ((ViewCanvas)current).serviceRepaints();
    if( pictures != null && pictures.length > 0 ) 
    {
      //Calculate the maximum outerIndex depending on the number of gallery pictures
      lastOuterIndex = (pictures.length-1)/12;

      //check if the Thumbnail cache is still up to date
      boolean lReload = false;
      String name = "";

      // A slot whose cached name differs or whose image is missing forces a reload of the whole
      // group; the bound stops at the group's last picture.
      for( int lCount = 0; lCount < 12 && lCount < pictures.length - pictureOuterIndex*12; lCount++)
      {
        name = pictures[lCount + pictureOuterIndex*12];
        if( ivPictureNames[lCount].compareTo(name) != 0 ||  thumbnail[lCount] == null )
        {
          lReload = true;
          break;
        }
      }
      if (lReload){
        clearImageCache();
        // Each slot is decoded scaled to 35 by 26 pixels after checking that the file exists.
        for(int lCount = 0; lCount < 12 && lCount < pictures.length - pictureOuterIndex*12; lCount++)
        {
          try
          {
            name = pictures[lCount + pictureOuterIndex*12];
            //do a check if the file really exists.. 
            FileConnection rootdir = (FileConnection) Connector.open("file:///0:/Pictures/"+pictures[lCount + pictureOuterIndex*12],Connector.READ);
            boolean lExists = rootdir.exists();
            rootdir.close();
            // A missing file takes the error icon path below.
            if( !lExists ) throw new Exception("File not found."); 
            if( ivPictureNames[lCount] != name )  
            {
              FileConnection connection = (FileConnection) Connector.open("file:///0:/Pictures/"+ name,Connector.READ);
              try
              {
                System.gc();
                String tmp = "0:/Pictures/"+ name;
                thumbnail[lCount] = com.siemens.mp.lcdui.Image.createImageFromFile(tmp,35,26);
                System.gc();
              }
              finally
              {
                connection.close();
              }
              ivPictureNames[lCount] = name;
            }
          }
          catch(Exception e)
          {
            try
            {
              //Load the picture error icon instead
              thumbnail[lCount] = Image.createImage("/images/error.png");
            }
            catch(Exception e1)
            {
              //in case of an error show a warning screen with the File Error Information
              errorText = e.toString()+"\n" + name;
              // If even the error icon cannot be loaded, the error screen takes over and false is
              // returned.
              nextState = -2;
              imagesAreReady = true;
              busy = false;
              showForm( 14 );
              return false;
            }
          }
          imagesAreReady = true;
        }
        busy = false;
        return true;
      }
      // Nothing to reload, because the cache already matches the group.
      imagesAreReady = true;
      busy = false;
      return true;
    }
    // false when there are no pictures to load.
    return false;
  }

  //--------------------------------------------------------------------------------- clear the Thumbnail Array ----------------------------
  public void clearImageCache()
  {
    // Empty names make the next loadThumbnails see every slot as out of date.
    for( int lCount = 0; lCount < thumbnail.length; lCount++) 
    {
      thumbnail[lCount]=null;
      thumbnailSlots[lCount] = -1;
      ivPictureNames[lCount] = "";
    }
    imagesAreReady = false;
  }

  /**
   * @param aTitle   the text on the labels
   * @param aMessage content of the popupscreen
   */
  private void showAlert(String aTitle, String aMessage){
    // Shown over the current screen until dismissed; nextScreenId and current stay unchanged.
    Alert lAlert = new Alert(aTitle);
    lAlert.setString(aMessage);
    lAlert.setTimeout(Alert.FOREVER);
    Display.getDisplay(this).setCurrent(lAlert);
  }

  //--------------------------------------------------------------------------------- process States for the big picture screen ---------
  private void processImageState()
  {
    // Viewer steps: 20 shows the busy text, 21 loads the picture, 22 adds the commands, 0 is idle
    // and -2 opens the error screen.
    switch(nextState)
    {
      case -2:  // exit error case
        animationOn = false;
        forwardMode = false;
        stepRunning = false;
        busy = false;
        displayLabel = null;
        showForm( 14 );
        break;

      case 0:
        animationOn = false;
        forwardMode = false;
        stepRunning = false;
        busy = false;
        displayLabel = null;
        ((ViewCanvas)current).repaint();
        ((ViewCanvas)current).serviceRepaints();
        break;

      case 20:
        busy = true;
        nextState = 21;
        if( settings[1] )
        {
          try{Thread.sleep( 100 );}catch( Exception e ) {}
        }
        wrapProgressText( ReadString(31) );
        break;

      case 21:  // load the picture from the file
      {
        if( stepRunning ) break;
        stepRunning = true;
        String name = "";
        try
        {
          // Decoded to fit 130 by 130; a picture already in bigImage under the same name is not
          // decoded again.
          name = pictures[lastPictureIndex];
          FileConnection connection = (FileConnection) Connector.open("file:///0:/Pictures/"+pictures[lastPictureIndex],Connector.READ);
          boolean lExists = connection.exists();
          connection.close();
          if( !lExists ) throw new Exception("File not found.");
          if( bigImageName.compareTo(name) != 0 )
          {
            bigImage = com.siemens.mp.lcdui.Image.createImageFromFile("0:/Pictures/"+name,130,130);
            bigImageName = name;
          }
        }
        catch(Exception e)
        {
          try
          {
            // An unreadable picture shows the error icon instead; only a missing icon ends in the
            // error state.
            bigImage = Image.createImage("/images/error.png");
          }
          catch(Exception e1)
          {
            errorText = e.toString()+"\n" + name;
            nextState = -2;
            animationOn = false;
            forwardMode = false;
            break;
          }
        }
        if( bigImage != null )
        {
          nextState = 22;
          stepRunning = false;
        }
        else
        {
          nextState = -2;
          animationOn = false;
          forwardMode = false;
        }
        // Marks bigImage as no longer holding the remote preview, so the preview screen fetches it
        // again.
        bigImageReplaced = true;
        break;
      }

      case 22: // prepare the form commands and return back to normal idle mode
      {
        // Runs once per load; the flag blocks a repeat until the commands are added.
        if( stepRunning ) return;
        stepRunning = true;
        // Priorities 4, 5, 9 and 8 lead to upload, info, delete and upload with pendingDelete set;
        // the back command goes to the list (23) or the grid (21).
        current.addCommand(new Command(ReadString(52), Command.SCREEN, 4));
        current.addCommand(new Command(ReadString(9), Command.SCREEN, 5));
        current.addCommand(new Command(ReadString(6), Command.SCREEN, 9));
        current.addCommand(new Command(ReadString(53), Command.SCREEN, 8));
        String lBackLabel = "";
        if(current instanceof ViewCanvas) {
          lBackLabel = decodeString(3, true);
        }
        if( settings[1] )
        {
          current.addCommand(new Command(lBackLabel, Command.SCREEN, 23));
        }
        else
        {
          current.addCommand(new Command(lBackLabel, Command.SCREEN, 21));
        }
        busy = false;
        stepRunning = false;
        nextState = 0;
        break;
      }

      default:
        break;
    }
  }

  //--------------------------------------------------------------------------------- process States for the thumbnail screen   ---------
  private void processListLoadState()
  {
    // Grid steps: 17 shows the busy text, 18 loads the thumbnails, 19 adds the commands, and 0
    // blinks the cursor.
    switch(nextState)
    {
      case -2:  // exit error case
        animationOn = false;
        forwardMode = false;
        stepRunning = false;
        busy = false;
        displayLabel = null;
        showForm( 14 );
        break;

      case 0:
        updateToggle();
        break;

      case 17:
        busy = true;
        stepRunning = false;
        nextState = 18;  
        wrapProgressText( ReadString(31) );
        break;

      case 18:
        if( stepRunning ) break;
        stepRunning = true;
        if( loadThumbnails() )
        {
          nextState = 19;
          break;
        }
        nextState = -2;
        stepRunning = false;
        break;

      case 19: // prepare the form commands and return back to normal idle mode
      {
        // Priorities 2, 5, 4, 8, 9 and 20 lead to the viewer, info, upload, upload with
        // pendingDelete, delete and back to screen 3.
        current.addCommand(new Command(ReadString(14), Command.SCREEN, 2));
        current.addCommand(new Command(ReadString(9), Command.SCREEN, 5));
        current.addCommand(new Command(ReadString(52), Command.SCREEN, 4));
        current.addCommand(new Command(ReadString(53), Command.SCREEN, 8));
        current.addCommand(new Command(ReadString(6), Command.SCREEN, 9));
        String lBackLabel = "";
        if(current instanceof ViewCanvas) {
          lBackLabel = decodeString(3, true);
        }
        current.addCommand(new Command(lBackLabel, Command.SCREEN, 20));
        nextState = 0;
        stepRunning = false;
        busy = false;
        break;
      }

      default:
        break;
    }
  }

  //--------------------------------------------------------------------------------- process States for the preview screen   ---------
  private void processPreviewLoadState()
  {
    // Preview steps: 14 checks the cache, 2 logs in, 15 fetches the preview and 16 decodes it; -1
    // is a cancel and -2 an error.
    switch(nextState)
    {
      case -2:  // exit error case
        animationOn = false;
        forwardMode = false;
        stepRunning = false;
        busy = false;
        displayLabel = null;
        showForm( 14 );
        break;

      case -1:
        animationOn = false;
        forwardMode = false;
        stepRunning = false;
        busy = false;
        wrapProgressText( ReadString(39) );  // display message that operation has been cancelled
        nextState = 0;
        break;

      case 2:
        if( stepRunning ) return;
        stepRunning = true;
        wrapProgressText( ReadString(42) );
        try
        {
          // A failed login sets errorStep 1 and leaves stepRunning set until the error state
          // clears it.
          lastResult = engine.login();
          if( lastResult != 0 )
          {
            nextState = -2;  // exit error case
            errorStep = 1;
            break;
          }
          nextState = 15;
          stepRunning = false;
        }
        catch(Exception e)  
        {
          errorText = e.toString();
          nextState = -2;
        }
        setProgress( 60, 100 );
        break;

      case 14:
        stepRunning = false;
        // The loaded preview is reused when it belongs to remoteSelection and was not replaced by
        // a local picture.
        if( previewIndex == remoteSelection && bigImage != null && !bigImageReplaced )
        {
          animationOn = false;
          forwardMode = false;
          nextState = 0;
          break;
        }
        bigImage = null;
        busy = true;
        nextState = 2;
        setProgress( 20, 100 );
        break;

      case 15: // fetch the preview
        if( stepRunning ) return;
        stepRunning = true;
        wrapProgressText( ReadString(45) );
        try
        {
          lastResult = engine.fetchItemPreview();
          if( lastResult != 0 )
          {
            nextState = -2;  // exit error case
            errorStep = 5;
            break;
          }
          nextState = 16;
        }
        catch(Exception e)
        {
          errorText = e.toString();
          nextState = -2;
        }
        setProgress( 90, 100 );
        break;

      case 16:
        animationOn = false;
        forwardMode = false;
        stepRunning = false;
        previewIndex = remoteSelection;
        nextState = 0;
        setProgress( 100, 100 );
        displayLabel = null;
        try
        {
          // Decodes only the first engine.dataLength bytes; a decoding error leaves bigImage null,
          // so the busy text is drawn instead.
          bigImage = Image.createImage(engine.data,0,engine.dataLength);
        }
        catch (Exception e){}
        bigImageReplaced = false;
        break;

      default:
        break;
    }
  }
  
  //--------------------------------------------------------------------------------- process States for the remote thumbnails ----------------
  private void processLoadState(){
    // Remote grid steps: 11 decides whether to reload, then 2, 6, 9 and 12 run login, directory
    // list, directory contents and thumbnails, and 13 settles the cursor.
    if(nextState == -2){
      animationOn = false;
      forwardMode = false;
      stepRunning = false;
      busy = false;
      displayLabel = null;
      showForm( 14 );
    }
    else if( nextState == 0 )
    {
      updateToggle();
    }
    else if( nextState == -1 )
    {
      stepRunning = false;
      busy = false;
      nextState = 0;
      wrapProgressText( ReadString(39) );  // display message that operation has been cancelled
    }
    else if (nextState == 11) {
      busy = true;
      stepRunning = false;
      // The group is already on screen when it was the last one loaded, slot 0 holds an image and
      // no error screen came in between; then the requests are skipped.
      if( remoteOuterIndexOld == remoteOuterIndex && thumbnail[0] != null && !firstcall ) 
      {
        busy = false;
        nextState = 13;
        return;
      }
      firstcall = false;
      nextState = 2;
      setProgress( 0, 100 );
    }
    else if( nextState == 2 )
    {
      // Arguments are busy text, next state, request number and progress; the bar moves 20, 40, 60
      // and 100 over the four requests.
      runTransfer(42, 6, 1, 20, 100);
    }
    else if( nextState == 6 )
    {
      runTransfer(44, 9, 3, 40, 100);
    }
    else if( nextState == 9 )
    {
      runTransfer(43, 12, 4, 60, 100);
    }
    else if( nextState == 12 )
    {
      runTransfer(46, 13, 5, 100, 100);
    }
    else if( nextState == 13 )
    {
      stepRunning = false;
      busy = false;
      displayLabel = null;
      // After a backward move, unless the selection is the picture whose preview is loaded, the
      // cursor goes to the highest filled slot, so 5 thumbnails put it on slot 4.
      if( !movingForward && previewIndex != remoteSelection )
      {
        for(int lIndex = 0; lIndex < thumbnail.length; lIndex++) 
        {
          if(thumbnail[lIndex] != null) 
          {
            remotePictureIndex = lIndex;
          }
        }
        remoteSelection = remotePictureIndex + remoteOuterIndex*12;
      }
      remoteOuterIndexOld = remoteOuterIndex;
      nextState = 0;
    }
  }
  
  //----------------------------------------------------------------------
  // the transfer steps of the picture upload
  //----------------------------------------------------------------------
  private void processUploadState()
  {
    if(nextState == -2)
    {
      animationOn = false;
      forwardMode = false;
      busy = false;
      stepRunning = false;
      displayLabel = null;
      showForm( 14 );
    }
    else if( nextState == -1 )
    {
      stepRunning = false;
      busy = false;
      animationOn = false;
      forwardMode = false;
      nextState = 0;
      wrapProgressText( ReadString(39) );  // display message that operation has been cancelled
    }
    else if( nextState == 1 )
    {
      // Starts with the first selected picture.
      busy = true;
      selectedPosition = 0;
      nextState = 2;
    }
    else if( nextState == 2 )
    { 
      // Login fills the bar to 50 percent and the directory list to 100 before the upload.
      runTransfer(42, 6, 1, 50, 100);
    }
    else if( nextState == 6 )
    { 
      runTransfer(44, 3, 3, 100, 100);
    }
    else if( nextState == 3 )
    { 
      // In list mode success stays in state 3 while selectedPosition is before the last entry; the
      // final upload, or the single one in grid mode, leads to state 4.
      if( settings[1] )
      {
        if (selectedPosition < selectedPictures.length - 1)
          runTransfer(47, 3, 2, 0, 100);
        else
          runTransfer(47, 4, 2, 0, 100);
      }
      else
      {
        runTransfer(47, 4, 2, 0, 100);
      }
    }
    else if( nextState == 4 )
    {
      stepRunning = false;
      busy = false;
      animationOn = false;
      forwardMode = false;
      // Done: the cache is cleared and the completion text stays until a key leaves the screen.
      clearImageCache();
      wrapProgressText( ReadString(40) );  // display message that the transfer is complete
    }
  }
  
  //----------------------------------------------------------------------
  // the transfer steps of screen 18
  //----------------------------------------------------------------------
  private void processDeleteState()
  {
    if(nextState == -2)
    {
      animationOn = false;
      forwardMode = false;
      busy = false;
      stepRunning = false;
      displayLabel = null;
      showForm( 14 );
    }
    else if( nextState == -1 )
    {
      stepRunning = false;
      busy = false;
      animationOn = false;
      forwardMode = false;
      nextState = 0;
      wrapProgressText( ReadString(39) );  // display message that operation has been cancelled
    }
    else if( nextState == 22 )
    {
      // Login fills the bar to 30 percent, then the delete request to 100.
      busy = true;
      setProgress( 0, 100 );
      nextState = 2;
    }
    else if( nextState == 2 )
    { 
      runTransfer(42, 23, 1, 30, 100);
    }
    else if( nextState == 23 )
    { 
      runTransfer(41, 24, 7, 100, 100);
    }
    else if( nextState == 24 )
    {
      stepRunning = false;
      busy = false;
      animationOn = false;
      forwardMode = false;
      clearImageCache();
      wrapProgressText( ReadString(40) );  // display message that the transfer is complete
    }
  }

  // ========================================================================================================================================
  // run the process step of the current screen
  // ========================================================================================================================================
  public void processState() {
    // Dispatches to the state machine of the current screen; every other screen does nothing here.
    switch( nextScreenId )
    {
      case 9:
        processListLoadState();
        break;
      case 10:
        processLoadState();
        break;
      case 11:
        processUploadState();
        break;
      case 12:
        processImageState();
        break;  
      case 13:
        processPreviewLoadState();
        break;  
      case 18:
        processDeleteState();
        break;  
      default:
        break;
    } // end switch
  }
  
  //----------------------------------------------------------------------------------------------
  // run one transfer request of the engine and go to the next step on success
  //----------------------------------------------------------------------------------------------
  private void runTransfer(int lBusyMsg, int lSuccessValue, int lRequest, int lProgress, int lProgressMax){

    // Guards against starting the same request twice; the flag is cleared only on success, or
    // later by the error and cancel states.
    if (stepRunning) return;
    stepRunning = true;
    busySeconds = 0;
    wrapProgressText(ReadString(lBusyMsg));
    try
    {
      switch( lRequest )
      {
        case 1:
          lastResult = engine.login();
          break;
        case 2:
          if( settings[1] )
          {
            // List mode uploads the name at selectedPosition.
            lastResult = engine.uploadPicture(selectedPictures[selectedPosition]);
            break;
          }
          lastResult = engine.uploadPicture( null );
          break;
        case 3:
          lastResult = engine.fetchDirectoryList();
          break;
        case 4:
          lastResult = engine.fetchDirectoryContents();
          break;
        case 5:
          lastResult = engine.loadThumbnails();
          break;
        case 7:
          lastResult = engine.deleteItem();
          break;
        default:
          throw new Exception("Unkown communication request: " + lRequest);
      }
      if( lastResult == 0)
      {
        if( nextState != -1 ) nextState = lSuccessValue;   // else cancelled by the red key meanwhile
        stepRunning = false;
      }    
      else 
      {
        // errorStep takes the request number, which addStateInfo maps to a text.
        nextState = -2;  // error finished
        errorStep = lRequest;
      }  
    }
    catch(Exception e)
    {
      // An interrupted transfer also reports how many bytes went through; every error text ends
      // with the request number.
      if( e instanceof InterruptedIOException)
        errorText = e.toString() + "\n" + "Transferred bytes: " +
            ((InterruptedIOException) e).bytesTransferred;
      else
        errorText = e.toString();
      nextState = -2;
      errorText = errorText + "\nError location: " + lRequest;
    } 
    // The bar is updated even after a failure.
    setProgress( lProgress, lProgressMax );
  }

  // ======================================================================================================================================
  // key handling of the canvas screens
  // =========================================================================================================================================
  public void keyReleased( int keyCode ){
  }

  /**
   * Keys are handled per screen; 50, 52, 54 and 56 are the MIDP codes of the digit keys 2, 4, 6
   * and 8, grouped with the other codes into next and previous.
   */
  public void handleKey(int keyCode) {
    switch( nextScreenId )
    {
      case 9:
        switch (keyCode)
        {
          case -62:
          case -60:
          case 54:
          case 56:
            // Cursor moves are ignored while thumbnails load.
            if( busy ) break;
            moveNextThumbnail();
            break;
          case -61:
          case -59:
          case 50:
          case 52:
            if( busy ) break;
            movePrevThumbnail(); 
            break;
          case -26:
            if( busy ) break;
            // Opens the viewer for the picture under the cursor, as command 2 does.
            handleCommand(2, false); 
            break;
          case -12:
            showForm( 3 );
            break;
          default:
            break;
        }
        break;

      case 10:
        switch( keyCode )
        {
          case -62:
          case -60:
          case 54:
          case 56:
            if( busy ) break;
            remotePictureIndex++;
            movingForward = true;
            // Moving past slot 11 or onto an empty slot goes to the next group, wrapping to group
            // 0 after maxOuterIndex, and state 11 loads it.
            if ( remotePictureIndex > 11 || thumbnail[remotePictureIndex]==null ) 
            {
              if (remoteOuterIndex < maxOuterIndex) 
              {
                remoteOuterIndex++;
                remotePictureIndex = 0;
              } 
              else 
              {
                remoteOuterIndex = 0;
                remotePictureIndex = 0;
              }
              nextState = 11;
            }
            remoteSelection = remotePictureIndex + remoteOuterIndex*12;
            break;
          case -61:
          case -59:
          case 50:
          case 52:
            if( busy ) break;
            remotePictureIndex--;
            movingForward = false;
            // Before slot 0 the previous group, or the last one from group 0, is loaded; the
            // cursor lands on slot 0 here and processLoadState moves it to the last filled slot.
            if ( remotePictureIndex < 0) 
            {
              if (remoteOuterIndex <= 0) 
              {
                if( maxOuterIndex >= 0 ) 
                  remoteOuterIndex = maxOuterIndex;
              } 
              else 
              {
                remoteOuterIndex--;
              }
              nextState = 11;
              remotePictureIndex = 0;
            }
            remoteSelection = remotePictureIndex + remoteOuterIndex*12;
            break;
          case -26:
            handleCommand(3, false); 
            break;
          case -12:       //RETURN Button pressed
            // Back leaves only when idle, cancelled or finished; during a request it sets -1,
            // which a successful runTransfer then keeps.
            switch( nextState )
            {
              case -1:
              case 0:
              case 13:
                showForm( 3 );
                break;
              default:
                nextState = -1;
                break;
            }
            break;
          default:
            break;
        }
        break;

      case 11:
        switch (keyCode)
        {
          // During an upload back cancels; once idle, cancelled or done, any key returns to the
          // list or the grid.
          case -12:
            switch( nextState )
            {
              case -1:
              case 0:
              case 4:
                if( settings[1] )
                {
                  showForm( 16 );
                  break;
                }
                showForm( 9 );
                break;
              default:
                nextState = -1;
                break;
            }
            break;
          default:
            switch( nextState )
            {
              case -1:
              case 0:
              case 4:
                if( settings[1] )
                {
                  showForm( 16 );
                  break;
                }
                showForm( 9 );
                break;
              default:
                break;
            }
            break;
        }
        break;

      case 12:
        switch( keyCode )
        {
          case -62:
          case -60:
          case 54:
          case 56:
            if( busy ) break;
            // busy blocks repeated presses; loadThumbnails first brings the cache up to the
            // current group so the empty-slot check is valid.
            busy = true;
            pictureIndex++;
            loadThumbnails();
            if ( pictureIndex > 11 || thumbnail[pictureIndex]==null ) 
            {
              if (pictureOuterIndex < lastOuterIndex) 
              {
                pictureOuterIndex++;
                pictureIndex = 0;
              } 
              else 
              {
                pictureOuterIndex = 0;
                pictureIndex = 0;
              }
            }
            lastPictureIndex = pictureIndex + pictureOuterIndex*12;
            // Re-entering the screen loads the newly selected picture; leaveForm is not run for
            // this.
            enterForm();
            break;
          case -61:
          case -59:
          case 50:
          case 52:
            if( busy ) break;
            busy = true;
            pictureIndex--;
            // Wrapping back loads the previous or last group and puts the cursor on its highest
            // filled slot.
            if ( pictureIndex < 0) 
            {
              if (pictureOuterIndex <= 0) 
              {
                if( lastOuterIndex > 0 ) 
                  pictureOuterIndex = lastOuterIndex;
              } 
              else 
              {
                pictureOuterIndex--;
              }
              loadThumbnails();
              for (int lCount = 0; lCount < thumbnail.length; lCount++) 
              {
                if(thumbnail[lCount] != null) 
                {
                  pictureIndex = lCount;
                }
              }
            }
            lastPictureIndex = pictureIndex + pictureOuterIndex*12;   
            enterForm();
            break;
          case -12:
            if( settings[1] )
            {
              showForm( 16 );
              break;
            }
            showForm( 9 );
            break;
          default:
            break;
        }
        break;

      case 13:
        switch( keyCode )
        {
          case -60:
            if( busy ) break;
            remotePictureIndex++;
            // Moves within pictureDetails: past slot 11 or the last remote picture it goes to the
            // next group, wrapping to group 0, and state 14 then fetches the new preview.
            if ( remotePictureIndex > 11 || remoteSelection + 1 >= pictureDetails.length ) 
            {
              if (remoteOuterIndex < maxOuterIndex) 
              {
                remoteOuterIndex++;
                remotePictureIndex = 0;
              } 
              else 
              {
                remoteOuterIndex = 0;
                remotePictureIndex = 0;
              }
            }
            remoteSelection = remotePictureIndex + remoteOuterIndex*12;
            nextState = 14;
            animationOn = true;
            forwardMode = true;
            ((ViewCanvas)current).startThread();
            break;
          case -59:
            if( busy ) break;
            remotePictureIndex--;
            if ( remotePictureIndex < 0) 
            {
              if (remoteOuterIndex <= 0) 
              {
                if( maxOuterIndex >= 0 )
                {
                  remoteOuterIndex = maxOuterIndex;
                  // Wrapping back from group 0 lands on the last remote picture, so 30 entries
                  // give slot (30-1)%12 = 5.
                  remotePictureIndex = (pictureDetails.length - 1) % 12;
                }
              } 
              else 
              {
                remoteOuterIndex--;
                // Stepping into the previous group lands on its last slot.
                remotePictureIndex = 11;
              }
            }
            nextState = 14;
            remoteSelection = remotePictureIndex + remoteOuterIndex*12;
            animationOn = true;
            forwardMode = true;
            ((ViewCanvas)current).startThread();
            break;
          case -12:
            showForm( 10 );
            break;
          default:
            break;
        }
        break;

      case 18:
        switch( keyCode )
        {
          case -12:
            switch( nextState )
            {
              case -1:
              case 0:
              case 24:
                showForm( 10 );
                break;
              default:
                nextState = -1;
                break;
            }
            break;
          default:
            break;
        }
        // Runs after the back handling, so a back during a request first sets -1 and then returns
        // to screen 10 at once; other keys return only when idle or finished.
        switch( nextState )
        {
          case -1:
          case 0:
          case 24:  // done finished
            showForm( 10 ); 
            break;
          default:
            break;
        } 
        break;

      default:
        break;
    }
  }

  // move the cursor to the next thumbnail
  private void moveNextThumbnail()
  {
    // Example with 14 pictures: from slot 1 of group 1 the next slot is empty, so the cursor wraps
    // to slot 0 of group 0 and that group is loaded.
    pictureIndex++;
    if ( pictureIndex > 11 || thumbnail[pictureIndex]==null ) 
    {
      if (pictureOuterIndex < lastOuterIndex) 
      {
        pictureOuterIndex++;
        pictureIndex = 0;
      } 
      else 
      {
        pictureOuterIndex = 0;
        pictureIndex = 0;
      }
      loadThumbnails();
    }
    lastPictureIndex = pictureIndex + pictureOuterIndex*12;
  }

  // move the cursor to the previous thumbnail
  public void movePrevThumbnail()
  {
    // Before slot 0 the previous group is used, or the last one from group 0; after loading, the
    // cursor moves to the highest filled slot, so a single group leaves it on its last picture.
    pictureIndex--;
    if ( pictureIndex < 0) 
    {
      if (pictureOuterIndex <= 0) 
      {
        if( lastOuterIndex > 0 ) 
          pictureOuterIndex = lastOuterIndex;
      } 
      else 
      {
        pictureOuterIndex--;
      }
      loadThumbnails();
      for (int lCount = 0; lCount < thumbnail.length; lCount++) 
      {
        if( thumbnail[lCount] != null ) 
        {
          pictureIndex = lCount;
        }
      }
    }
    lastPictureIndex = pictureIndex + pictureOuterIndex*12;
  }

  // paint the current screen into the screen buffer
  public void repaintBuffer()
  {
    // Every frame starts from a white 130 by 130 background.
    ivGraphics.setColor(0x00FFFFFF); 
    ivGraphics.fillRect(0,0,130,130);
    ivGraphics.setColor(0x00000000); 

    switch( nextScreenId )
    {
      // Screen 8 fills black and falls through to draw its image like the logo screens.
      case 8:
        ivGraphics.setColor(0x00000000); 
        ivGraphics.fillRect(0,0,130,130);
        ivGraphics.setColor(0x00000000); 
      case 6:
      case 7:
        ivGraphics.drawImage(ivScreenImage, 65, 65, Graphics.HCENTER|Graphics.VCENTER);
        break;  

      case 9:
        // While busy the centred busy text and the bar replace the grid.
        if( busy )
        {
          ivGraphics.drawString(ivProcessText,
              65 - Font.getDefaultFont().stringWidth(ivProcessText)/2,
              65 - Font.getDefaultFont().getHeight()/2,
              Graphics.LEFT | Graphics.TOP);  
          drawProgressBar( ivGraphics );
          break;
        }
        addThumbnailsOnScreen( pictureIndex, ivGraphics );
        break;

      case 10:
        // The label is centred by its width and lifted half a line height per line: with a
        // 14-pixel font and 3 lines it starts at 65 - 7*3 = 44.
        if( displayLabel != null )
          ivGraphics.drawString(displayLabel,
              65 - Font.getDefaultFont().stringWidth(displayLabel)/2,
              65 - Font.getDefaultFont().getHeight()/2*linecount,
              Graphics.LEFT | Graphics.TOP);
        else
          addThumbnailsOnScreen( remotePictureIndex, ivGraphics );
        drawProgressBar( ivGraphics );
        break;

      case 11:
      case 18:
        if( displayLabel != null )
          ivGraphics.drawString(displayLabel,
              65 - Font.getDefaultFont().stringWidth(displayLabel)/2,
              65 - Font.getDefaultFont().getHeight()/2*linecount,
              Graphics.LEFT | Graphics.TOP);
        else
          ivGraphics.drawString(ivProcessText,
              65 - Font.getDefaultFont().stringWidth(ivProcessText)/2,
              65 - Font.getDefaultFont().getHeight()/2,
              Graphics.LEFT | Graphics.TOP);
        drawProgressBar( ivGraphics );
        break;

      case 12:
        // The picture is centred by its own size; while loading, the busy text and bar are drawn
        // instead.
        if( !busy && bigImage != null ) 
        {
          ivGraphics.drawImage( bigImage, 65 - bigImage.getWidth()/2, 65 - bigImage.getHeight()/2, Graphics.TOP|Graphics.LEFT );
          break;
        }
        ivGraphics.drawString(ivProcessText,
            65 - Font.getDefaultFont().stringWidth(ivProcessText)/2,
            65 - Font.getDefaultFont().getHeight()/2,
            Graphics.LEFT | Graphics.TOP);
        drawProgressBar( ivGraphics );
        break;

      case 13:
        // A loaded preview wins over the label, which wins over the busy text.
        if( bigImage != null )
          ivGraphics.drawImage( bigImage, 65 - bigImage.getWidth()/2, 65 - bigImage.getHeight()/2, Graphics.TOP|Graphics.LEFT );
        else if( displayLabel != null )
          ivGraphics.drawString(displayLabel,
              65 - Font.getDefaultFont().stringWidth(displayLabel)/2,
              65 - Font.getDefaultFont().getHeight()/2*linecount,
              Graphics.LEFT | Graphics.TOP);
        else
          ivGraphics.drawString(ivProcessText,
              65 - Font.getDefaultFont().stringWidth(ivProcessText)/2,
              65 - Font.getDefaultFont().getHeight()/2,
              Graphics.LEFT | Graphics.TOP);
        drawProgressBar( ivGraphics );
        break;

      default:
        break;
    }
  }

  // this method paints the prepared screen buffer on the Display
  public void paintBuffer(Graphics g)
  {
    // Rebuilds the buffer on every paint and copies it to the canvas at the origin.
    repaintBuffer(); 
    g.drawImage(ivScreenBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
  }

  // --------------------------------------------------------------------------
  // load the selection flags of a settings record
  // --------------------------------------------------------------------------
  private boolean[] loadSelectionFlags(int aRecord, int aCount) {
    // Stored bytes are inverted, 0 meaning true; any failure, such as a missing store, gives true
    // for every flag but the second, so aCount must be at least 2.
    boolean[] lResult = new boolean[aCount];

    try {
      RecordStore lPropertyStore = RecordStore.openRecordStore("PicUp", false);
      byte[] lData = lPropertyStore.getRecord(aRecord);
      for (int lIndex = 0; lIndex < aCount; lIndex++) {
        if (lData[lIndex] == 0) {
          lResult[lIndex] = true;
        }
      }
      lPropertyStore.closeRecordStore();
    }
    catch (Exception e){
      // there was an error so assign default information
      for (int lIndex = 0; lIndex < aCount; lIndex++) {
        lResult[lIndex] = true;
      }
      lResult[1] = false;
    }
    return lResult;
  }

  private void saveSelectionFlags(boolean[] aValue, int aRecord) {
    byte[] lValue = new byte[aValue.length];
    for (int lIndex = 0; lIndex < aValue.length; lIndex++) {
      // Written inverted to match loadSelectionFlags.
      lValue[lIndex] = (byte) (aValue[lIndex] ? 0 : 1);
    }

    try {
      RecordStore lPropertyStore = RecordStore.openRecordStore("PicUp", true);
      // Adds one-byte placeholder records until record aRecord exists, since setRecord needs an
      // existing id.
      while (lPropertyStore.getNumRecords() < aRecord) {
        lPropertyStore.addRecord(lValue, 0, 1);
      }
      lPropertyStore.setRecord(aRecord, lValue, 0, lValue.length);
      lPropertyStore.closeRecordStore();
    }
    catch (Exception e){/* nothing to do */}
  }

  private void loadLanguage(String aLanguage) {
    try {
      // The first two bytes give the file length, low byte first and header included, so bytes
      // 0x10, 0x02 mean 528 and 526 more are read; the table is kept only if one read returns it
      // all.
      InputStream i = getClass().getResourceAsStream("lang/" + aLanguage + ".lng");
      byte[] lHeader = new byte[2];
      i.read(lHeader, 0, 2);
      // (b + 256) % 256 turns a signed byte into 0 to 255 before shifting.
      int lLength = ((lHeader[1] + 256) % 256) << 8 | ((lHeader[0] + 256) % 256);
      lLength -= 2;
      byte[] lLanguage = new byte[lLength];
      if (i.read(lLanguage) == lLength) {
        languageData = lLanguage;
      }
    }
    catch (Exception e) {}
  }

  public static String ReadString(int itemIndex){
    return decodeString(itemIndex, false);
  }

  public static String decodeString(int aIndex, boolean aShowOriginal) {
    // Index 3 is blank unless aShowOriginal is set, which is how ReadString suppresses it.
    if (((aIndex == 3 ? 1 : 0) & (!aShowOriginal ? 1 : 0)) != 0) {
      return "";
    }

    // String n's start is read from bytes 2n+3 and 2n+4 and its end from 2n+5 and 2n+6, low byte
    // first, so index 0 uses bytes 3 to 6 and one string's end is the next one's start.
    aIndex++;
    int lBaseIndex = aIndex << 1;
    int lEndOffset = ((languageData[4 + lBaseIndex] + 256) % 256) << 8 | (languageData[3 + lBaseIndex] + 256) % 256;
    int lStartOffset = ((languageData[2 + lBaseIndex] + 256) % 256) << 8 | (languageData[1 + lBaseIndex] + 256) % 256;
    byte[] lBuffer = new byte[lEndOffset - lStartOffset];
    System.arraycopy(languageData, lStartOffset, lBuffer, 0, lBuffer.length);

    // Byte 0 selects how the bytes become text.
    switch (languageData[0]) {
      case 0: // platform default encoding
        return new String(lBuffer, 0, lBuffer.length);
      case 1: // 16 bit characters, low byte first
        StringBuffer stringBuffer = new StringBuffer(lBuffer.length / 2);
        // Two bytes per character, low byte first; an odd last byte is ignored.
        for (int i = 0; i < lBuffer.length - 1; i += 2) {
          stringBuffer.append((char) ((((lBuffer[i + 1] + 256) % 256) << 8) | ((lBuffer[i] + 256) % 256)));
        }
        return stringBuffer.toString();
      case 2: // UTF-8
        // readUTF expects a two-byte big-endian length before the bytes, so one is prepended,
        // which limits a string to 65535 bytes.
        byte[] lTemp = new byte[lBuffer.length + 2];
        lTemp[0] = (byte) (lBuffer.length >>> 8);
        lTemp[1] = (byte) lBuffer.length;
        System.arraycopy(lBuffer, 0, lTemp, 2, lBuffer.length);
        try {
          DataInputStream dis = new DataInputStream(new ByteArrayInputStream(lTemp));
          return dis.readUTF();
        }
        catch (Exception e) {}
        break;
      default:
        break;
    }
    // An unknown encoding or a UTF-8 decoding error yields null.
    return null;
  }

}
