/*
 * Abstract canvas that adds a screenshot and tools menu to a subclass. Key codes 0 and -10 open
 * the menu, and other keys go to the overridable underscore hooks. The constructor probes for
 * optional classes to choose a model and default settings, then loads the saved path, file type
 * and native target from the record store before building the menu and settings form.
 * commandAction saves settings, takes a screenshot, runs JavaScript snippets on the page or
 * minimizes. Commands it does not handle go to _commandAction.
 */
package unnamed;

import BY.microedition.media.player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class printScreen extends Canvas implements CommandListener
{
    byte[] options = null;

    Image jpg_icon;
    Image bmp_icon;
    Image set_icon;
    Image minimiz_icon;
    Image clear_icon;

    Image camera_icon;
    Image html_icon;
    Image text_icon;
    Image bb_icon;

    Image png_icon;
    Image service_icon;

    TextField setpath;
    TextField _native;
    Form setform;
    List menu;
    ChoiceGroup settype;

    Command save;
    Command back;
    Command ok;

    String path;
    String type;
    String nat;
    String defpath;
    String deftype;
    String defnat;

    /**
     * Model 0 is the only model that shows the native field on the settings form and can use the
     * native save and the native minimize request.
     */
    int model;
    /**
     * True when the vendor image class loads. The native file writer is used only then.
     */
    boolean nat_save;

    RecordStore os;

    protected void keyPressed(int a)
    {
      if (a==0||a==-10)
      Browser.Code_4.setCurrent(menu);
      else
      _keyPressed(a);
    }

    protected void keyReleased(int y)
    {
      _keyReleased(y);
    }

    protected void keyRepeated(int u)
    {
      _keyRepeated(u);
    }
   
    protected void _keyPressed(int a) 
    {  }
    protected void _keyRepeated(int u)
    {  }
    protected void _keyReleased(int y)
    {  }


  /**
   * Builds DDMMYY_HHMMSS from the current time. Single-digit fields get a leading zero, so minute
   * 7 becomes 07. MONTH is zero-based, hence the +1. substring(2) keeps the last two digits of a
   * four-digit year.
   */
  public static String time2fileName() {
    Calendar calendar = Calendar.getInstance();
    String date=String.valueOf(calendar.get(Calendar.DATE));
    if (date.length()==1)date="0".concat(String.valueOf(date));
    String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
    if (month.length()==1)month="0".concat(String.valueOf(month));
    String year  = String.valueOf(calendar.get(Calendar.YEAR));
    String hour  = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
    if (hour.length()==1)hour="0".concat(String.valueOf(hour));
    String minute  = String.valueOf(calendar.get(Calendar.MINUTE));
    if (minute.length()==1)minute="0".concat(String.valueOf(minute));
    String second  = String.valueOf(calendar.get(Calendar.SECOND));
    if (second.length()==1)second="0".concat(String.valueOf(second));
    return new StringBuffer().append(String.valueOf(date)).append(String.valueOf(month)).append(String.valueOf(year.substring(2))).append("_").append(String.valueOf(hour)).append(String.valueOf(minute)).append(String.valueOf(second)).toString();
  }
    
   
   protected void _commandAction(Command c, Displayable d)
   { }

    /**
     * Reads three UTF strings from record 1 in the order path, type, nat, matching saveSettings.
     * Any failure, including a missing store, resets to png with the default path and native
     * target and writes those back.
     */
    public void loadSettings(){
      try{
          os = RecordStore.openRecordStore("screenshot", false);
          DataInputStream data = new DataInputStream(new ByteArrayInputStream(os.getRecord(1)));
          path = data.readUTF();
          type=data.readUTF();
          nat=data.readUTF();
          data.close();
          os.closeRecordStore();
          os = null;}
          catch(Exception e) {
          if (os!=null){try{os.closeRecordStore();os = null;}catch(Exception ex){}}
          type="png";
          path=defpath;
          nat=defnat;
          saveSettings();
          }
    }

    /**
     * Deleting the store first means each save leaves a single record. Because it is the first
     * record in a new store, it gets ID 1, the one loadSettings reads.
     */
    public void saveSettings(){
      try{
          try {
          RecordStore.deleteRecordStore("screenshot");} catch (RecordStoreNotFoundException ex){}
          os = RecordStore.openRecordStore("screenshot", true);
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream data = new DataOutputStream(baos);
          data.writeUTF(path);
          data.writeUTF(type);
          data.writeUTF(nat);
          data.flush();
          options = baos.toByteArray();
          data.close();
          os.addRecord(options, 0, options.length);
          os.closeRecordStore();
          os = null;
          }
          catch(Exception e) {
          if (os!=null){try{os.closeRecordStore();}catch(Exception ex){}}
          os=null;}
    }
   
  /**
   * The probes run in order, and each one that succeeds overwrites the earlier choice, so the last
   * class found decides model and defaults. If none is found, model stays 0 and defpath and defnat
   * stay null. The probes must finish before loadSettings, whose fallback uses these defaults.
   */
  public printScreen() {
      
      try{Class.forName("com.siemens.mp.lcdui.Image"); nat_save=true;}
      catch(Exception exp){nat_save=false;}
      try{
        Class.forName("com.siemens.mp.MIDlet");
        model=0;defnat="NAT_MAIN_MENU";defpath="0:/Pictures/";
      }
      catch(Exception exp) {}
      try{
        Class.forName("com.nokia.mid.ui.FullCanvas");
        model=1;defnat=null;defpath="C:/predefgallery/predefphotos/";
      }
      catch(Exception exp) {}
      try{
        Class.forName("com.mascotcapsule.micro3d.v3.ActionTable");
        model=2;defnat=null;defpath="c:/other/";
      }
      catch(Exception exp) {}
      try{
        Class.forName("com.samsung.util.Vibration");
        model=0;defnat=null;defpath="photos/";
      }
      catch(Exception exp) {}

     loadSettings();

     // All the icons share one try block, so a failed load leaves that icon and the ones after it
     // null. List and ChoiceGroup accept null images.
     try{
     clear_icon = Image.createImage("/res/clear.gif");
     bmp_icon= Image.createImage("/res/bmp.png");
     jpg_icon = Image.createImage("/res/jpg.gif");
     set_icon = Image.createImage("/res/set.gif");
     camera_icon = Image.createImage("/res/camera.png");
     html_icon = Image.createImage("/res/html.png");
     png_icon = Image.createImage("/res/png.png");
     text_icon = Image.createImage("/res/text.png");
     bb_icon = Image.createImage("/res/bb.png");
     } catch(Exception e) {}

     menu=new List("Меню", Choice.IMPLICIT);
     menu.append("Снимок экрана", camera_icon);
     menu.append("Очистить java-heap", clear_icon);
     menu.append("Настройки", set_icon);
     menu.append("Код страницы", html_icon);
     menu.append("Текст со страницы", text_icon);
     menu.append("Запросить Cookies", bb_icon);
     menu.append("Свернуть", minimiz_icon);

     ok = new Command("\u041e\u041a", Command.OK, 1);
     save = new Command("Сохранить", Command.OK, 1);
     back = new Command("Назад", Command.EXIT, 1);
     
     setform = new Form("Настройки");
     settype=new ChoiceGroup("Тип файла:", Choice.EXCLUSIVE);
     settype.append("BMP", bmp_icon);
     settype.append("JPEG", jpg_icon);
     settype.append("PNG", png_icon);
     _native = new TextField("native://", nat, 256, TextField.ANY);
     setpath = new TextField("Сохранить в:", path, 256, TextField.ANY);

     setform.append(setpath);
     setform.append(settype);
     // The native target field is shown only for model 0, the only model whose minimize request
     // uses it.
     if (model==0) setform.append(_native);
     setform.addCommand(save);
     setform.addCommand(back);
     setform.setCommandListener(this);

     // Choice indexes follow the append order: 0 is BMP, 1 is JPEG and 2 is PNG. commandAction
     // reverses this mapping.
     if (type.equals("png"))settype.setSelectedIndex(2, true);
    if (type.equals("jpg"))settype.setSelectedIndex(1, true);
    if (type.equals("bmp"))settype.setSelectedIndex(0, true);
    
    menu.addCommand(List.SELECT_COMMAND);
    menu.addCommand(ok); 
    menu.addCommand(back);
    menu.setCommandListener(this);
  }

  /**
   * Back is checked before the menu branch, so it returns to the canvas from any screen, including
   * the settings form without saving. On the menu, OK and SELECT act the same and branch on the
   * selected index.
   */
  public void commandAction(Command c, Displayable d) {
    if (d==setform && c==save)
    {
      nat=_native.getString();
      path=setpath.getString();
      if (settype.getSelectedIndex()==2)type="png";
      if (settype.getSelectedIndex()==1)type="jpg";
      if (settype.getSelectedIndex()==0)type="bmp";
      saveSettings();
      Browser.Code_4.setCurrent(this);
    }
    else
    if (c==back) Browser.Code_4.setCurrent(this);
    else
    if (d==menu && (c==ok||c==List.SELECT_COMMAND)) {
    if (menu.getSelectedIndex()==0) {
      Image image = Image.createImage(getWidth(), getHeight());
      paint(image.getGraphics()); 
        System.gc();
        if (model==0 && nat_save && !type.equals("png"))
        com.siemens.mp.lcdui.Image.writeImageToFile(image, 
                                                  new StringBuffer().append(String.valueOf(path)).append(String.valueOf(time2fileName())).append(".").append(String.valueOf(type.equals("jpg")?"jpg":"bmp")).toString(), 
                                                  type.equals("jpg")?2:1);
        else
      (new SaveImage()).save(image, "file:///"+path+time2fileName()+"."+type, type);
      
        System.gc();
        Browser.Code_4.setCurrent(this);}
      // This entry only asks for garbage collection and returns to the canvas.
      if (menu.getSelectedIndex()==1) {
        System.gc();
        Browser.Code_4.setCurrent(this);}
      if (menu.getSelectedIndex()==2) 
        Browser.Code_4.setCurrent(setform);
      // The script swaps script and style contents for numbered placeholders and escapes the page
      // HTML. It wraps tags, attributes, comments and quoted strings in colored spans, puts the
      // escaped script and style text back, and writes the result into the document.
      if (menu.getSelectedIndex()==3)
        { Code.Code_5.I("javascript:var s=document.getElementsByTagName('script');var s1=[];for(var i=0;i<s.length;i++){s1.push(s[i].innerHTML);s[i].innerHTML='/--JS_'+i+'--/';}var s2=document.getElementsByTagName('style');var s3=[];for(var i=0;i<s2.length;i++){s3.push(s2[i].innerHTML);s2[i].innerHTML='/--ST_'+i+'--/';}var text=h(document.getElementsByTagName('html')[0].outerHTML).replace(/&lt;([^<>]+?)&gt;/gim,'<span style=\"color:#881280\">&lt;$1&gt;</span>').replace(/(&lt;[^\\s!]*\\s)([^<>]*)([/?]?&gt;)/gi,'$1<span style=\"color:#994500\">$2</span>$3').replace(/&lt;!--(.*)--&gt;/gim,'<span style=\"color:#236E25\">&lt;!--$1--&gt;</span>').replace(/&#039;(.*?)&#039;/gim,'&#039;<span style=\"color: #1A1AA6\">$1</span>&#039;').replace(/&quot;(.*?)&quot;/gim,'&quot;<span style=\"color:#1A1AA6\">$1</span>&quot;');for(var i=0;i<s1.length;i++){text=text.replace(new RegExp('\\/--JS_'+i+'--\\/','gi'),'<span style=\"color:#236E25\">'+h(s1[i])+'</span>');}for(var i=0;i<s3.length;i++){text=text.replace(new RegExp('\\/--ST_'+i+'--\\/','gi'),'<span style=\"color:#236E25\">'+h(s3[i])+'</span>');}document.writeln('<div>'+text.replace(/\\n/gim,'<br />')+'</div>');function h(s){return s.replace(/&/gi,'&amp;').replace(/</gi,'&lt;').replace(/>/gi,'&gt;').replace(/\"/gi,'&quot;').replace(/'/gi,'&#039;');}");
          Browser.Code_4.setCurrent(this);}
      // The script removes script and noscript elements, turns br tags into newlines, strips the
      // other tags and writes the text into a textarea.
      if (menu.getSelectedIndex()==4)
        { Code.Code_5.I("javascript:try{a=document.getElementsByTagName('script');for(b=0;b<a.length;b++){a[b].outerHTML='';}k=document.getElementsByTagName('noscript');for(j=0;j<k.length;j++){k[j].outerHTML='';}}catch(e){}document.write('<textarea>'+document.body.outerHTML.replace(/\\n/gim, '').replace(/<br([^>]+)>/gim, '\\n').replace(/<br>/gim, '\\n').replace(/<([^>]+)>/gim,'')+'</textarea>');");
          Browser.Code_4.setCurrent(this);}
      // The script writes the page's document.cookie into the value of a text input.
      if (menu.getSelectedIndex()==5)
        {
          Code.Code_5.I("javascript:document.write(\"<input type='text' name='cookie' value='\")+document.write(document.cookie)+document.write(\"'>\")");
          Browser.Code_4.setCurrent(this);}
      if (menu.getSelectedIndex()==6) {
        System.gc();
        if (model==0){
        ((player)Browser.Code_2).platformRequest("native://"+String.valueOf(nat));
        Browser.Code_4.setCurrent(this);
        }
        else Browser.Code_4.setCurrent(null);
        }
      }
      else _commandAction(c, d);
  }
   
   
}
