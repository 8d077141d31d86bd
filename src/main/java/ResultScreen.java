/*
 * Builds the form's contents in show: the player's name and score as items, then one line of text
 * that is either the server's whole response body or a fixed failure message. The stored score key
 * is encoded into the request's query along with the score. Any exception on the way, including a
 * status other than OK, replaces whatever was read. The Menu command sends the display back to the
 * menu canvas at state 2, with the loop's phase 0 so that canvas is refreshed again.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Sends a finished run's score to the score server and shows the server's answer. Its command
 * goes back to the main menu.
 */
final class ResultScreen extends Form implements CommandListener {

   TaxiRace midlet;

    ResultScreen(final TaxiRace midlet) {
        super("Global Scorecard");
        this.midlet = midlet;
        this.addCommand(new Command("Menu", Command.OK, 1));
        this.setCommandListener(this);
    }

    /**
     * The request runs on the calling thread. deleteAll comes first, so a second call does not
     * stack a second set of items under the first.
     */
    void show(final int score, final String name) {
        this.deleteAll();
        this.append(new StringItem("Name: ", name));
        this.append(new StringItem("Score: ", "" + score));
        final StringBuffer answer = new StringBuffer();
        HttpConnection connection = null;
        InputStream stream = null;
        try {
            connection = (HttpConnection)Connector.open("http://www.pufferly.example/backend/submitscore.asp?game=TaxiRace&key=" + GameCanvas.encodeParam(this.midlet.scoreStore.scoreKey) + "&score=" + score);
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                // A status other than OK is routed into the same catch as a network failure, so
                // the player sees one message for both.
                throw new IOException();
            }
            stream = connection.openInputStream();
            int read;
            while ((read = stream.read()) != -1) {
                answer.append((char)read);
            }
        }
        catch (Exception ex) {
            // Clearing drops a partly read body, so only the failure message is shown.
            answer.setLength(0);
            answer.append("Your score could not be sent.");
        }
        finally {
            // The stream and connection are closed whether or not reading failed, and a failing
            // close is ignored so the answer is still appended below.
            try {
                if (stream != null) {
                    stream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            }
            catch (IOException ex) {}
        }
        this.append(answer.toString());
    }

    public void commandAction(final Command command, final Displayable displayable) {
        this.midlet.menuCanvas.state = 2;
        this.midlet.gameState.phase = 0;
        this.midlet.display.setCurrent(this.midlet.menuCanvas);
    }
}
