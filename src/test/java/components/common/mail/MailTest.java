/*
 * Runs GreenMail SMTP and IMAP servers on their test ports around each test, sends a mail with a
 * zip attachment through SMTPMailer, then uses MailStore to find it by subject prefix, read the
 * attachment and delete it.
 */
package components.common.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import components.common.mail.smtp.SMTPMail;
import components.common.mail.smtp.SMTPMailer;
import components.common.mail.smtp.SMTPProperties;
import components.common.mail.store.MailStore;
import components.common.mail.store.MailStoreProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Message;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A mail sent through SMTPMailer arrives with its attachment; MailStore reads it back over IMAP and deletes it. */
class MailTest
{
	private final GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP_IMAP);

	@BeforeEach
	void start()
	{
		greenMail.start();
		// The login and password set here are the ones both the SMTP and the IMAP properties use.
		greenMail.setUser("agent@example.com", "agent", "secret");
	}

	@AfterEach
	void stop()
	{
		greenMail.stop();
	}

	@Test
	void sendAndReadBack(@TempDir Path dir) throws Exception
	{
		File data = dir.resolve("data.zip").toFile();
		Files.write(data.toPath(), "payload".getBytes(StandardCharsets.UTF_8));

		SMTPProperties smtp = new SMTPProperties();
		smtp.setSmtpServer("127.0.0.1");
		smtp.setSmtpPort(ServerSetupTest.SMTP.getPort());
		smtp.setSmtpUser("agent");
		smtp.setSmtpPasswd("secret");
		smtp.setSenderAddress("sender@example.com");
		SMTPMail mail = new SMTPMail(smtp);
		mail.setTo("agent@example.com");
		mail.setSubject("AgentData A1");
		mail.setBody("<b>hello</b>");
		// The second argument names the attachment, so the receiver sees agentdata_1.zip, not
		// data.zip.
		mail.addAttachment(data.getPath(), "agentdata_1.zip");
		// The second argument of send comes back as the ClientId header of the received message.
		SMTPMailer.getInstance(smtp, "", null).send(mail, "A1");

		assertEquals(1, greenMail.getReceivedMessages().length);

		MailStoreProperties imap = new MailStoreProperties();
		imap.setMailStorePort(ServerSetupTest.IMAP.getPort());
		imap.setMailStoreUser("agent");
		imap.setMailStorePasswd("secret");
		MailStore store = new MailStore();
		store.initProperties(imap, "");
		store.connect(null);
		// The lower-case prefix still finds the subject AgentData A1, so the match ignores case.
		List<Message> found = store.searchSubjectStartsWith(false, "agentdata");
		assertEquals(1, found.size());
		assertEquals("A1", found.get(0).getHeader("ClientId")[0]);
		List<BodyPart> attachments = store.getAttachments(found.get(0));
		assertEquals(1, attachments.size());
		assertEquals("agentdata_1.zip", attachments.get(0).getFileName());
		// The attachment body is the file content written above.
		assertEquals("payload", new String(attachments.get(0).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		store.deleteMessage(found.get(0));
		store.disconnect();

		// A new connection finds no matching mail, so the deletion lasts beyond the disconnect.
		store.connect(null);
		assertEquals(0, store.searchSubjectStartsWith(false, "AgentData").size());
		store.disconnect();
	}
}
