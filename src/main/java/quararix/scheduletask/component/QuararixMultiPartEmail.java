package quararix.scheduletask.component;

import org.apache.commons.mail.HtmlEmail;

/**
 * The mail the server sends: an HTML message (commons-email), which may also carry attachments.
 */
public class QuararixMultiPartEmail extends HtmlEmail {
}
