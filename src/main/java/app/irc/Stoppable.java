package app.irc;

interface Stoppable {
  public void stop();
}
