import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The form for the player's name and email that Yes on the submit prompt opens. OK goes on to the
 * country screen.
 */
final class Settings extends Form implements CommandListener {

   TaxiRace midlet;
   TextField nameField;
   TextField emailField;
   String playerName;
   String email;
   String country;
   int score;
   boolean editing;

    Settings(final TaxiRace midlet) {
        super("Submit your score");
        this.midlet = midlet;
        this.nameField = new TextField("Name", "", 20, TextField.ANY);
        this.emailField = new TextField("Email", "", 40, TextField.EMAILADDR);
        this.append(this.nameField);
        this.append(this.emailField);
        this.addCommand(new Command("OK", Command.OK, 1));
        this.setCommandListener(this);
    }

    /** Takes the fields' text and the finished run's score. */
    void validate() {
        this.playerName = this.nameField.getString();
        this.email = this.emailField.getString();
        this.score = this.midlet.game.score;
    }

    public void commandAction(final Command command, final Displayable displayable) {
        this.midlet.menuCanvas.state = 60;
        this.midlet.gameState.phase = 0;
        this.midlet.display.setCurrent(this.midlet.menuCanvas);
    }
}
