package app.browser;

/**
 * Address book and mail server of the mail composer; sendMail returns an SmtpMailer error code.
 */
public interface NavigationModel {

    public boolean isAvailable();

    public boolean hasSmtpServer();

    public void openAddressBook(AddressBookOwner owner);

    public int sendMail(SmtpMailer mailer);

}
