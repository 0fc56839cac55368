package app.irc;

interface HostMapper {
  public String mapAddress(String context, int start, String word);
}
