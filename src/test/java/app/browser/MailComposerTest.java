/*
 * Sends mail through the composer window and through SmtpMailer directly, against either a
 * GreenMail SMTP server on a free port or a hand-written fake server. The tests check recipients,
 * headers and body as received.
 */
package app.browser;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

public class MailComposerTest {
  /**
   * Each test gets a new server on a dynamic port, stopped after the test.
   */
  private GreenMail server = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void sendDeliversToEachRecipientThroughTypedServer() throws Exception {
    server.start();
    // The body includes a line starting with a dot and a line that is only a dot, and both must
    // reach the mailbox unchanged.
    AddressBookOwner composer = new AddressBookOwner(null, "first line\n.dotted line\n.\nlast line");
    Gui.waitFor(() -> composer.isShowing());
    // From, To, mail server, port, subject
    List fields = Gui.all(composer.getContentPane(), JTextField.class);
    Gui.onEdt(() -> {
      // Reply headers set on the composer must appear verbatim on the sent message.
      composer.setInReplyTo("<first@there.example>");
      composer.setReferences("<start@there.example> <first@there.example>");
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
    // Each recipient's mailbox holds exactly one copy.
    for (String to : new String[] { "you@there.example", "them@there.example" })
      assertEquals(1, server.findReceivedMessages(user -> user.getEmail().equals(to), m -> true).count());
    MimeMessage mail = server.getReceivedMessages()[0];
    // The To header keeps the comma-joined text exactly as typed.
    assertEquals("you@there.example,them@there.example", mail.getHeader("To")[0]);
    assertEquals("Greetings", mail.getSubject());
    assertArrayEquals(new String[] { "<first@there.example>" }, mail.getHeader("In-Reply-To"));
    assertArrayEquals(new String[] { "<start@there.example> <first@there.example>" }, mail.getHeader("References"));
    assertNull(mail.getHeader("X-Mailer"));
    // Line ends arrive as CRLF, and the dot lines are delivered as written.
    assertEquals("first line\r\n.dotted line\r\n.\r\nlast line", ((String) mail.getContent()).trim());
    // After a successful send the composer closes itself.
    Gui.waitFor(() -> !composer.isShowing());
  }

  @Test
  public void sendsALastLineWithASpaceAtTheWrapWidth() throws Exception {
    server.start();
    // The body's last line is exactly as long as the default wrap width and is followed by a
    // space.
    String line = "x".repeat(SmtpMailer.DEFAULT_WRAP_WIDTH);
    SmtpMailer mailer = new SmtpMailer("me@here.example", "you@there.example", "Wrapped", "first line\n" + line + " ");
    assertEquals(SmtpMailer.NO_ERROR, mailer.sendMail("127.0.0.1", server.getSmtp().getPort()));
    // The long line arrives as a single line, not split at the wrap width.
    assertEquals("first line\r\n" + line, ((String) server.getReceivedMessages()[0].getContent()).trim());
  }

  @Test
  public void sendReadsAMultiLineGreeting() throws Exception {
    // Fake server on the loopback address, on a free port with a backlog of one.
    ServerSocket fake = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try (Socket s = fake.accept()) {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
        Writer out = new OutputStreamWriter(s.getOutputStream(), "ISO-8859-1");
        // The greeting spans two lines, "220-" and then "220 ", so sendMail must read past the
        // continuation line.
        out.write("220-fake.example greets\r\n220 fake.example ready\r\n");
        out.flush();
        boolean data = false;
        // Flushes after each line read. Outside DATA each command gets 250 and DATA gets 354; data
        // lines are swallowed until a lone dot, which is answered with 250.
        for (String line; (line = in.readLine()) != null; out.flush()) {
          if (data && line.equals(".")) {
            data = false;
            out.write("250 queued\r\n");
          } else if (!data) {
            data = line.equals("DATA");
            out.write(data ? "354 go\r\n" : "250 ok\r\n");
          }
        }
      } catch (Exception e) { }
    }).start();
    try {
      assertEquals(SmtpMailer.NO_ERROR, new SmtpMailer("me@here.example", "you@there.example", "Hi", "hello").sendMail("127.0.0.1", fake.getLocalPort()));
    } finally {
      // Closing the server socket ends a pending accept if no client ever connected.
      fake.close();
    }
  }
}
