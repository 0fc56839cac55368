package app.irc;

public interface Job {
  public void execute(StyledTextPane textPane);
  public boolean isReady();
  public String getDescription();
}
