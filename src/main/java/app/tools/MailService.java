/*
 * Builds one SimpleMailMessage per call with a fixed sender and hands it to the injected
 * JavaMailSender, which sends it right away. A failed send reaches the caller as an exception.
 */
package app.tools;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

/**
 * Sends plain-text mail through the mail server that application.properties names.
 */
@Service
public class MailService {

    @Autowired
    JavaMailSender mailSender;

    public void sendMail(String to, String subject, String text) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setFrom("noreply@localhost");
        message.setTo(to);
        message.setSubject(subject);
        message.setText(text);
        mailSender.send(message);
    }
}
