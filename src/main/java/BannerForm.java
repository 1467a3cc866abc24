import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class BannerForm extends Form implements CommandListener {

    /**
     * The command used for exiting the application
     * without redirecting to the link
     */
    public Command exitCommand;
    /**
     * The command used for going to the link, its label
     * is 'Yes'
     */
    public Command linkCommand;
    /**
     * The midlet of the application needed for go to the link
     */
    public MIDlet midlet;
    /**
     * The image used for the banner
     */
    public Image bannerImage;
    /**
     * The item used into the form for display the bannerImage
     */
    public ImageItem bannerItem;
    /**
     * The site url shown in the text; the line matching it
     * is replaced by the link item when there is one
     */
    public static String siteUrl = "http://www.games.example";
    /**
     * Used for showing the text in the form
     */
    public static String[] lines =
            {
                "Thank you for playing (C)Northwind games!",
                "You can find more (C)Northwind games at:",
                " ",
                siteUrl, // The link
                " ",
                "Click \"Yes\" for going to the site",
                "or",
                "\"End\" for quitting the game..."
            };
    /**
     * The StringItem that acts as a webbrowser link to the game site
     */
    public StringItem linkItem;
    /**
     * The url opened when the link command is chosen
     */
    public static String linkUrl;
    /**
     * Dynamic property. Boolean String value to specify if the banner must be shown
     */
    public static String bannerProperty;
    /**
     * Dynamic property. Url value to show to the user
     */
    public static String linkProperty;
    // Some constants for share between all BannerForm instances
    /**
     * The path to the image that we want to display
     * into the banner form
     */
    public static String bannerPath = "/banner.png";
    /**
     * The key to the banner flag into the application
     * descriptor
     */
    public static String bannerKey = "banner";
    /**
     * The key to the link url into the application descriptor
     */
    public static String linkKey = "link";
    /**
     * Value used to determine when to show the banner
     */
    public static String trueValue = "true";
    /**
     * Text of the end command
     */
    public static String endLabel = "End";
    /**
     * Text of the yes command
     */
    public static String yesLabel = "Yes";

    /**
     * Private, so it is built only from showBanner(). Any exception while building ends the
     * application.
     */
    private BannerForm(MIDlet midlet) {
        super(null);
        System.gc();
        ///Initializing the form stuff ------------------------------------------------------
        // We get the midlet for go to the link if needed
        this.midlet = midlet;

        try {
            /// Commands
            exitCommand = new Command(endLabel, Command.EXIT, 0);
            linkCommand = new Command(yesLabel, Command.OK, 0);
            /// End of commands

            /// Items
            // the image --------------------------
            bannerImage = Image.createImage(this.bannerPath);
            bannerItem = new ImageItem(null, bannerImage, ImageItem.LAYOUT_CENTER, null);

            // the StringItem that act as a button
            if ((linkProperty == null) || (linkProperty.compareTo("") == 0)) {
                linkItem = null;
            } else {
                linkItem = new StringItem("", linkProperty, Item.HYPERLINK);
                linkItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                linkItem.setLayout(StringItem.LAYOUT_CENTER | StringItem.LAYOUT_NEWLINE_AFTER);
            }
            /// End of items

            ///Configuring Items -----------------------------------------------------------
            bannerItem.setLayout(StringItem.LAYOUT_CENTER | StringItem.LAYOUT_NEWLINE_AFTER);

            ///Appending items -------------------------------------------------------------
            append(bannerItem);
            StringItem tempItem;
            // Now we append all the text into the StringItem (from lines array)
            for (int i = 0; i < lines.length; i++) {
                // if we found an empty line in lines[] we append it to the item
                if ((lines[i].compareTo(" ") == 0) || (lines[i].compareTo("\n") == 0)) {
                    append(lines[i]);

                } else if (lines[i].compareTo(BannerForm.siteUrl) == 0) { // if we found the site link
                    if (linkItem == null) {
                        append(lines[i]);
                        linkUrl = lines[i];
                    } else  // The linkItemConfiguration
                    {
                        append(linkItem);
                        linkUrl = linkItem.getText();
                    }
                } else { // into all other lines
                    tempItem = new StringItem("", lines[i], Item.PLAIN);
                    tempItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    tempItem.setLayout(StringItem.LAYOUT_CENTER | StringItem.LAYOUT_NEWLINE_AFTER);
                    append(tempItem);
                }
            }
            addCommand(linkCommand);
            addCommand(exitCommand);
            setCommandListener(this);
        } catch (Exception e) {
            // if an error occurs during the creation of the
            // form, just close the application
            this.midlet.notifyDestroyed();
        }
    }
    /** Creates an empty form */
    public BannerForm() {
        // Builds a form with no commands or listener, and a null midlet.
        super(null);
    }

    /**
     * The application terminate command trap
     * @param c command action.
     * @param d displayable to listen on
     */
    public final void commandAction(Command c, Displayable d) {
        // if the end command is pressed
        if (c == exitCommand) {
            midlet.notifyDestroyed();
            return;

            // the link is requested
        } else if (c == linkCommand) {
            // We open the site at the selected link
            try {
                // The application ends only when the request succeeds. On an exception the form
                // stays shown.
                midlet.platformRequest(linkUrl);
                midlet.notifyDestroyed();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Show the Banner to the user if and only if banner=true
     * is defined into the application descriptor, otherwise
     * close the application
     */
    public static void showBanner(MIDlet midlet) {
        // The link property must be read before the form is built, because the constructor uses
        // it.
        try {
            linkProperty = midlet.getAppProperty(linkKey);
        } catch (Exception e) {
            linkProperty = null;
        }
        try {
            // A missing property gives null. The compareTo then throws, and the catch ends the
            // application. Any value other than exactly "true" also ends it.
            bannerProperty = midlet.getAppProperty(bannerKey);

            if (bannerProperty.compareTo(trueValue) == 0) {
                Display.getDisplay(midlet).setCurrent(new BannerForm(midlet));
            } else {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            midlet.notifyDestroyed();
        }
    }
}
