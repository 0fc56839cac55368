package app.irc;

interface HostMapper {
  public String completeNick(String context, int start, String word);
}
