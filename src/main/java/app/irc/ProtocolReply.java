package app.irc;

/**
 * This is a displayable object about what happened with an IRC
 * protocol message.
 *
 */
public class ProtocolReply extends MessageRenderer implements Writable, Displayable {

   /**
    * The handler responsible for this message if applicable.
    */
   private ChannelState handler;

   /**
    * Indicates if the display is to be bare or not.
    */
   private boolean bare = false;

   /**
    * This is a source user for this protocol reply.
    */
   private ModeChange model;

   /**
    * Handler's code.
    */
   private String code;

   /**
    * Text of this protocol reply.
    */
   private String text;

   /**
    * Detailed information, possibly directed towards a user, about
    * the protocol code.
    */
   private String detail;

   /**
    * Extra string that is written after the protocol text.
    */
   private String extra;

   /**
    *  Constructs a protocol reply handler.
    *
    *  @param type      the type of this reply entry
    *  @param id        the id of this reply entry   
    *  @param details   the details of this reply entry
    *  @param origin    the originator of the message
    *  @param source    the handler's code
    *  @param code      the reply text
    *  @param detail    the extra string
    */
   public ProtocolReply (
      int type, 
      String id, 
      Object details,
      ChannelState origin,
      String source,
      String code,
      String detail) 
   {
      // The arguments are stored crosswise. source becomes code, code becomes text, and detail
      // becomes extra, so the names of the parameters do not match the fields they fill.
      super (type, id, details);

      this.handler = origin;
      this.code = source;
      this.text = code;
      this.extra = detail;
   }

   public ProtocolReply (
      int type, 
      String id, 
      Object details,
      String source,
      String detail) 
   {
      super (type, id, details);

      // A bare reply has no handler, code or model. It carries only text and extra.
      this.bare   = true;
      this.text   = source;
      this.extra  = detail;
   }

   /**
    * Constructs a protocol reply handler.
    *
    * @param type the type of this reply entry
    * @param id the id of this reply entry   
    * @param details the details of this reply entry
    * @param model a source user to associate
    * @param code the reply text
    * @param detail the reply detail
    * @param rtf the extra string
    */
   public ProtocolReply (
      int type, 
      String id, 
      Object details,
      ModeChange model,
      String code,
      String detail,
      String rtf) 
   {
      super (type, id, details);

      // This form leaves the handler and code unset, so hasHandler is false and getHandlerName
      // gives null.
      this.model  = model;
      this.text   = code;
      this.detail = detail;
      this.extra  = rtf;
   }

   /**
    * Checks to see if there is a handler associated with this
    * object.
    *
    * @return <code>true</code> if there is a handler or <code>false</code>
    *         if there isn't
    */
   public boolean hasHandler () {
      return (handler != null);
   }

   /**
    * Checks to see if there is a model associated with this object.
    *
    * @return <code>true</code> if there is a model or <code>false</code>
    *         if there isn't
    */
   public boolean hasModel () {
      return (model != null);
   }

   /**
    *  Obtains the handler associated with this object.
    *
    *  @return  the handler for this protocol reply
    */
   public ChannelState getHandler () {
      return (handler);
   }

   /**
    *  Obtains the name of the handler associated with this object.
    *
    *  @return  the handler's name, or <code>null</code> if there is no handler
    */
   public String getHandlerName () {
      // This guard is needed for replies built without a handler, such as the bare form or the
      // model form.
      if (handler == null)
         return (null);
      else 
         return (handler.getChannelName ()); 
   }

   /**
    *  Checks to see if this protocol reply is bare or not.
    *
    *  @return  <code>true</code> if this protocol fully describes everything
    *           about this protocol line 
    */
   public boolean isBare () {
      return (bare);
   }
 
   /**
    *  Obtains the text of this protocol reply.
    *
    *  @return  the text of this protocol reply
    */
   public String getText () {
      return (text);
   }

   /**
    *  Obtains the ModeChange model associated with this object.
    *
    *  @return  the model for this protocol reply
    */
   public ModeChange getModel () {
      return (model);
   }

   /**
    *  Obtains the value of this protocol reply.
    *
    *  @return  the text of this protocol reply
    */
   public String getValue () {
      // This returns the same field as getText. The value of a reply is its text.
      return (text);
   }

   /**
    *  Obtains the details of the handling of the protocol code.
    *
    *  @return  the detail from the handler
    */
   public String getDetail () {
      return (detail);
   }
 
   /**
    *  Obtains any extra stuff this protocol reply pushes.
    *
    *  @return  the stuff that may be included in the display
    */
   public String getExtra () {
      return (extra);
   }

   /**
    * Writes this protocol reply out to <code>writer</code>.
    *
    * @param writer Destination for the action.
    */
   public void writeBody (ChatDocument writer) {
      // The text is written as an action, then extra as its own line when it is present, and a
      // newline always ends the body. The detail field is never written here.
      writeAction (writer, text);

      if (extra != null)
         writeLine (writer, extra);
   
      writeNewline (writer);
   }
}
// class ProtocolReply
