package app.cache;

import static org.junit.Assert.*;

import app.ui.UrlTransfer;
import app.value.MutableInt;
import app.value.MutableLong;
import app.window.WindowState;
import java.awt.Frame;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Vector;
import org.junit.Test;

public class AttributeReaderTest {

    private static final String SETTINGS=
        "<?xml version=\"1.0\"?><!DOCTYPE settings>\n"
        +"<settings version=\"1\" count=\"7\">\n"
        +" <identity nick=\"a&lt;b&gt;\" name=\"O&apos;Neil &amp; &quot;Co&quot;\"/>\n"
        +" <windows>\n"
        +"  <window name=\"main\" type=\"2\" x=\"10\" y=\"20\" width=\"300\" height=\"200\" state=\"0\"/>\n"
        +" </windows>\n"
        +" <note>one &amp; two</note>\n"
        +"</settings>\n"
        +"<!-- Please do not edit!!! -->\n";

    private static StreamSource streamOf(String text, boolean keep) throws Exception {
        return new StreamSource(new InputStreamReader(new ByteArrayInputStream(text.getBytes("UTF-16")),"UTF-16"),keep,true);
    }

    private static Vector elements(Markup markup){
        Vector result=new Vector();
        for (int i=0; i<markup.itemCount(); i++){
            if (((Mode)markup.getItems().elementAt(i)).isElement()) result.addElement(markup.getItems().elementAt(i));
        }
        return result;
    }

    @Test
    public void readsSettingsDocumentThroughStream() throws Exception {
        StreamSource r=streamOf(SETTINGS,true);
        assertTrue(r.getErrorMessage(),r.isValid());
        assertEquals(0,r.errorCode());
        assertEquals("settings",r.getDocument().getName());
        Markup root=r.getRoot();
        assertSame(root,r.getBody());
        assertEquals("settings",root.getTag());
        assertEquals(7,r.readInt(root,"count",0));
        Vector children=elements(root);
        assertEquals(3,children.size());
        Markup identity=(Markup)children.elementAt(0);
        assertEquals("a<b>",r.readString(identity,"nick"));
        assertEquals("O'Neil & \"Co\"",r.readString(identity,"name"));
        Markup window=(Markup)elements((Markup)children.elementAt(1)).elementAt(0);
        assertSame(children.elementAt(1),window.getParent());
        WindowState w=WindowState.fromConfig(r,window);
        assertEquals("main",w.getName());
        assertEquals(2,w.getType());
        assertFalse(w.hasSubtype());
        assertEquals("one & two",((Markup)children.elementAt(2)).renderText(false));

        // parsed again on each call, from the kept text or from replaced text
        assertTrue(r.isValid());
        assertEquals("settings",r.getRoot().getTag());
        r.setText("<!DOCTYPE other><other a='1'/>");
        assertTrue(r.isValid());
        assertEquals("other",r.getDocument().getName());
        assertEquals(1,r.getInt(r.getRoot(),"a",0));
    }

    @Test
    public void malformedAndUnreadableDocuments() throws Exception {
        String[] bad={
            "<!DOCTYPE a><a><b></a>",
            "<!DOCTYPE a><a x=\"1\" x=\"2\"/>",
            "<!DOCTYPE a><a x=\"&nbsp;\"/>",
            "<!DOCTYPE a><a>",
            "<!DOCTYPE a><a/><b/>",
            "<!DOCTYPE a>text"};
        for (int i=0; i<bad.length; i++){
            CharText r=new CharText(bad[i]);
            assertFalse(bad[i],r.isValid());
            assertEquals(bad[i],4,r.errorCode());
            assertNotNull(r.getErrorMessage());
            assertNull(r.getRoot());
        }
        StreamSource s=streamOf("<?xml version=\"1.0\"?><!DOCTYPE a>\n<a>\n<b>\n</a>",false);
        assertFalse(s.isValid());
        assertTrue(s.getErrorMessage(),s.getErrorMessage().indexOf("line 4")>=0);
        // the stream was used up and not kept: the second read fails
        assertFalse(s.isValid());
        assertEquals(3,s.errorCode());
        CharText empty=new CharText("");
        assertFalse(empty.isValid());
        assertEquals(3,empty.errorCode());
        assertFalse(new FileSource(new File("no/such/file.xml").getPath(),false).isValid());
    }

    @Test
    public void attributeReadersDefaultsAndPresence() throws Exception {
        CharText r=new CharText("<!DOCTYPE t><t s=\"x\" i=\"42\" l=\"1234567890123\" b=\"yes\" bad=\"zz\"/>");
        assertTrue(r.isValid());
        Markup m=r.getRoot();
        String[] names={"s","missing"};
        for (int i=0; i<names.length; i++){
            String expected=i==0?"x":null;
            assertEquals(expected,r.readAttribute(m,names[i]));
            assertEquals(expected,r.getAttribute(m,names[i]));
            assertEquals(expected,r.readString(m,names[i]));
            assertEquals(expected,r.read(m,names[i]));
            assertEquals(expected,r.getString(m,names[i]));
            assertEquals(expected,r.getAttributeValue(m,names[i]));
        }
        assertEquals(42,r.getIntAttribute(m,"i",5));
        assertEquals(42,r.readInt(m,"i",5));
        assertEquals(42,r.read(m,"i",5));
        assertEquals(42,r.getInt(m,"i",5));
        assertEquals(5,r.getInt(m,"missing",5));
        assertEquals(5,r.read(m,"bad",5));
        assertEquals(1234567890123L,r.read(m,"l",0L));
        assertEquals(-1L,r.read(m,"missing",-1L));
        assertTrue(r.readBoolean(m,"b",false));
        assertTrue(r.getBooleanAttribute(m,"missing",true));
        assertFalse(r.readBoolean(m,"bad",false));

        MutableInt mi=new MutableInt(9);
        assertTrue(r.readInto(m,"i",mi));
        assertEquals(42,mi.getValue());
        assertFalse(r.readInt(m,"missing",mi));
        assertFalse(r.readInto(m,"bad",mi));
        assertEquals(42,mi.getValue());
        MutableLong ml=new MutableLong(9);
        assertTrue(r.readLong(m,"l",ml));
        assertEquals(1234567890123L,ml.getValue());
        assertFalse(r.readAttribute(m,"missing",ml));
        assertFalse(r.readLong(m,"s",ml));
        assertEquals(1234567890123L,ml.getValue());
    }

    @Test
    public void nestedElementsRenderAsMarkup() throws Exception {
        CharText r=new CharText("<!DOCTYPE a><a>x<b k=\"v\">1<c>2&amp;3</c></b></a>");
        assertTrue(r.isValid());
        assertEquals("x<b k=\"v\">1<c>2&amp;3</c></b>",r.getRoot().render(r));
    }

    @Test
    public void nonAsciiDocumentInDefaultCharset() throws Exception {
        File file=File.createTempFile("doc",".xml");
        file.deleteOnExit();
        FileOutputStream out=new FileOutputStream(file);
        out.write("<!DOCTYPE a><a n=\"Gr\u00fc\u00dfe\"/>".getBytes());
        out.close();
        AttributeReader[] readers={new UrlText(file.toURI().toURL(),false),new FileSource(file.getPath(),false)};
        for (int i=0; i<readers.length; i++){
            assertTrue(readers[i].getErrorMessage(),readers[i].isValid());
            assertEquals("Gr\u00fc\u00dfe",readers[i].readString(readers[i].getRoot(),"n"));
        }
        assertEquals("/p/q?x=1",new UrlText("http://h.example/p/q?x=1",false).getLocation());
    }

    @Test
    public void maximizedFrameIsSavedAndApplied() throws Exception {
        Frame[] frames=new Frame[2];
        for (int i=0; i<2; i++){
            // stands in for a window manager, which Xvfb lacks
            final int initial=i==0?Frame.MAXIMIZED_BOTH:Frame.NORMAL;
            frames[i]=new Frame(){
                int extended=initial;
                public int getExtendedState(){ return extended; }
                public void setExtendedState(int state){ extended=state; }
            };
        }
        WindowState.create(frames[0],"main",2).applyTo(frames[1]);
        assertEquals(Frame.MAXIMIZED_BOTH,frames[1].getExtendedState());
        for (int i=0; i<2; i++) frames[i].dispose();
    }

    @Test
    public void windowStateRoundTrip() throws Exception {
        WindowState[] states={
            new WindowState("chat <#a&b>",new Rectangle(1,2,300,400),0,3),
            new WindowState("it's \"x\"",new Rectangle(-5,6,7,8),6,1,-1)};
        StringWriter text=new StringWriter();
        PrintWriter out=new PrintWriter(text);
        out.println("<?xml version=\"1.0\"?><!DOCTYPE windows>");
        out.println("<windows>");
        for (int i=0; i<states.length; i++) states[i].writeXml(out,1);
        out.println("</windows>");
        out.println("<!-- Please do not edit!!! -->");
        out.close();

        CharText r=new CharText(text.toString());
        assertTrue(r.getErrorMessage(),r.isValid());
        Vector children=elements(r.getRoot());
        assertEquals(2,children.size());
        StringWriter again=new StringWriter();
        PrintWriter out2=new PrintWriter(again);
        for (int i=0; i<states.length; i++){
            WindowState w=WindowState.fromConfig(r,(Markup)children.elementAt(i));
            assertEquals(states[i].getName(),w.getName());
            assertEquals(states[i].getType(),w.getType());
            assertEquals(states[i].hasSubtype(),w.hasSubtype());
            assertEquals(states[i].getSubtype(),w.getSubtype());
            w.writeXml(out2,1);
        }
        out2.close();
        assertTrue(text.toString().indexOf(again.toString())>=0);
    }

    @Test
    public void urlTransferRoundTrip() throws Exception {
        UrlTransfer t=new UrlTransfer(null,1000,new URL("http://example.org/a?b=1&c=2"),new File("/tmp/x & 'y'.bin"));
        t.setComment("<done> \"ok\"");
        t.updateProgress(500,1);
        StringWriter text=new StringWriter();
        PrintWriter out=new PrintWriter(text);
        out.println("<?xml version=\"1.0\"?><!DOCTYPE transfers>");
        out.println("<transfers version=\"1\">");
        t.writeXml(out,"download");
        out.println("</transfers>");
        out.println("<!-- Please do not edit!!! -->");
        out.close();

        StreamSource r=streamOf(text.toString(),false);
        assertTrue(r.getErrorMessage(),r.isValid());
        assertEquals("transfers",r.getDocument().getName());
        UrlTransfer back=UrlTransfer.create(r,(Markup)elements(r.getRoot()).elementAt(0),false);
        assertEquals(t.getName(),back.getName());
        assertEquals(t.getUrl(),back.getUrl());
        assertEquals(t.getFile(),back.getFile());
        assertEquals(t.getComment(),back.getComment());
        assertEquals(t.getTotalSize(),back.getTotalSize());
        assertEquals(t.getTransferred(),back.getTransferred());
        assertEquals(t.getStatus(),back.getStatus());
        assertEquals(t.getStartTime(),back.getStartTime());
        assertEquals(t.getEndTime(),back.getEndTime());
        StringWriter again=new StringWriter();
        PrintWriter out2=new PrintWriter(again);
        back.writeXml(out2,"download");
        out2.close();
        assertTrue(text.toString().indexOf(again.toString())>=0);
    }

    @Test
    public void urlTransferWithUnparsableSourceIsWrittenBack() throws Exception {
        CharText r=new CharText("<!DOCTYPE transfers><transfers><download name=\"x\" source=\"not a url\" dest=\"/tmp/x\"/></transfers>");
        assertTrue(r.isValid());
        UrlTransfer t=UrlTransfer.create(r,(Markup)elements(r.getRoot()).elementAt(0),true);
        assertNull(t.getUrl());
        StringWriter text=new StringWriter();
        t.writeXml(new PrintWriter(text),"download");
        assertTrue(text.toString(),text.toString().indexOf(" source=\"not a url\" ")>0);
    }
}
