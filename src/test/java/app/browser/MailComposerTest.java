package app.browser;

import static org.junit.Assert.*;

import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

public class MailComposerTest {
  private GreenMail server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void sendDeliversToEachRecipientThroughTypedServer() throws Exception {
    server.start();
    AddressBookOwner composer = new AddressBookOwner(null, "first line\n.dotted line\n.\nlast line");
    Gui.waitFor(() -> composer.isShowing());
    // From, To, mail server, port, subject
    List fields = Gui.all(composer.getContentPane(), JTextField.class);
    Gui.onEdt(() -> {
      ((JTextField) fields.get(0)).setText("me@here.example");
      // as the address book puts two picked addresses
      ((JTextField) fields.get(1)).setText("you@there.example,them@there.example");
      ((JTextField) fields.get(2)).setText("127.0.0.1");
      ((JTextField) fields.get(3)).setText("" + server.getSmtp().getPort());
      ((JTextField) fields.get(4)).setText("Greetings");
      Gui.button(composer, "Send").doClick();
    });
    // one SMTP transaction, a message in each mailbox
    Gui.waitFor(() -> server.getReceivedMessages().length == 2);
    for (String to : new String[] { "you@there.example", "them@there.example" })
      assertEquals(1, server.findReceivedMessages(user -> user.getEmail().equals(to), m -> true).count());
    MimeMessage mail = server.getReceivedMessages()[0];
    assertEquals("you@there.example,them@there.example", mail.getHeader("To")[0]);
    assertEquals("Greetings", mail.getSubject());
    assertEquals("first line\r\n.dotted line\r\n.\r\nlast line", ((String) mail.getContent()).trim());
    Gui.waitFor(() -> !composer.isShowing());
  }
}
