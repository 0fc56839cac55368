package app.browser;

/**
 * Navigation state with an owner; select takes an entry and returns an int.
 */
public interface NavigationModel {

    public void setOwner(AddressBookOwner owner);

    public int select(NavigationEntry entry);

    public boolean isBusy();

    public boolean hasPending();

}
