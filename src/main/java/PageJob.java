/*
 * Turns a stream of markup tokens from a ParseContext into calls on a TypesetEngine: text runs,
 * form controls, links, images, font and color pushes and pops, and block breaks. parse() loops
 * over tokens. A tag token runs an open-side handler, advance() recurses into the tag's content,
 * and then a close-side branch emits or pops whatever the open side started. div and span run
 * their own recursion and restore the state they saved. The handlers share mutable state across
 * that recursion: current form id, link index, class stack, select, option and textarea buffers,
 * and title, style and body flags. Close-side work therefore relies on the matching open handler
 * having run first. A static helper writes submitted form fields as multipart/form-data to a
 * stream.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class PageJob  {
  /**
   * Single token source shared by every handler; handlers read tagName, attrCount and the
   * attributes of the current token before parse() moves past it.
   */
  ParseContext tokenizer = new ParseContext(true);

  private AppHost app = null;
  private Page page = null;

  /**
   * Receives all layout output; most handlers push size, style or color here and the close-side
   * branch of parse() pops it again.
   */
  TypesetEngine textWriter = null;


  /**
   * When non-null and no longer active, parse() stops at the next token; its url is also the
   * fallback target for a refresh without a ';'.
   */
  private PageFetcher fetcher = null;

  /**
   * page.maxIndex recorded when link text passes the next-page label test with the best keyword
   * index so far; stays -1 if no such link is seen.
   */
  public int markPosition = -1;
  /**
   * Lower keyword indexes win, and a tie (<=) moves the mark to the later link.
   */
  private int bestKeywordIndex;
  /**
   * Once set by a type 1 token, every nested parse() level exits, and close handling skips the
   * require/advance of the closing token.
   */
  private boolean finished = false;

  private boolean selectOpen = true;
  private String selectName = null;
  private boolean selectMultiple = false;

  /**
   * Options of the select being parsed, each an Object[] of label String, value bytes and Boolean
   * selected; set back to null once the select is emitted.
   */
  private Vector selectOptions = null;

  private boolean inOption = false;

  private String optionLabel = null;
  private String optionValue = null;

  private boolean optionSelected = false;
  /**
   * Index returned for the open anchor; text and images added while it is not -1 are attached to
   * that link.
   */
  private int linkIndex = -1;
  String baseUrl = null;
  /**
   * -1 outside a form; every control added while a form is open is tagged with its id.
   */
  private int formId = -1;

  private boolean textareaOpen = false;

  private String textareaText = null;
  private String textareaName = null;
  private boolean inTitle = false;
  private boolean inStyle = false;

  /**
   * Set by a base tag and used only when resolving img src values.
   */
  private String baseHref = "";
  /**
   * Each entry has the form "refresh|" followed by the meta content, with ";" plus the fetcher url
   * appended when the content has no ';'.
   */
  public Vector refreshUrls = null;
  /**
   * Created and started by the first queued image, then reused for every later image of this page.
   */
  public PageFetcher imageLoader = null;


  /**
   * Bit 1 decides whether closing a td pops the color pushed when the cell opened.
   */
  public short parseFlags = 0;
  /**
   * Receives type/value pairs from ucf tags; handleHeaderField calls it with no null check, so it
   * has to be set before such a tag is parsed.
   */
  public PageLoader metaSink = null;
  private int savedLevel = 0;
  /**
   * 1 inside a div whose class aligns to center; passed with every text run and restored when the
   * div closes.
   */
  private int alignment = 0;
  /**
   * -1 means no background from an enclosing div; openDivBlock saves it, overrides it and puts it
   * back.
   */
  private int backgroundColor = -1;
  private int linkColor = -1;
  /**
   * The top of the stack is the class passed with text runs; anchors and classed spans push on
   * open and pop on close.
   */
  private Stack classStack = new Stack();
  /**
   * Text is written to the engine only between body open and close; text outside still feeds the
   * next-page check.
   */
  private boolean inBody = false;

  /**
   * Reused by every recursion level. This works because parse() flushes pending text before any
   * tag handler recurses, so a nested setLength(0) never drops text.
   */
  private StringBuffer textBuffer = new StringBuffer();


  public PageJob(AppHost app, PageFetcher fetcher, Page page, PageCanvas view, TypesetEngine engine) {
    // With 999 as the start, the first qualifying link label with a keyword index of at most 999
    // sets markPosition.
    bestKeywordIndex = 999;


    this.app = app;

    this.fetcher = fetcher;

    this.page = page;

    textWriter = engine;

  }

  /**
   * Moves past a start tag. Self-closing tags have no content, so only the token is skipped;
   * otherwise the children are parsed, and that returns on the closing token, which the caller
   * then requires and consumes.
   */
  private void advance() throws IOException {
    if (tokenizer.isEmptyElementTag()) {
      tokenizer.advance();
      return;
    }

    tokenizer.advance();
    parse();
  }

  /**
   * Consumes tokens until a closing token (type 3) ends this level or a type 1 token ends the
   * whole parse. Text tokens are buffered and flushed as one run before each tag or closing token.
   */
  void parse() throws IOException {
    boolean done = false;
    StringBuffer text = textBuffer;
    text.setLength(0);

    do {
    	// Yields once per token so other threads get time during a long parse.
    	Thread.yield();

        // Stops at once when the fetcher has gone inactive; buffered text is not flushed.
        if ((this.fetcher != null) && (!this.fetcher.isActive())) {
        	return;
        }
      	
      switch (this.tokenizer.tokenType) {
        case 1:
          // Sets finished as well as done, so every enclosing parse() loop also stops.
          done = true;finished = true;
          break;
        // Closing token of the enclosing element: flush the text and return without consuming it;
        // the caller does that at the require/advance below.
        case 3:
          if (text == null ? false : text.length() > 0) {
             addText(text.toString());
             text.setLength(0);
          }

          done = true;
          break;
        case 2:
          // Flushing before the handler keeps text ahead of the tag's own output in the layout.
          if (text != null) {
             if (text.length() > 0) {
                addText(text.toString());
                text.setLength(0);
             }
          }
          String tag = tokenizer.tagName;
          // Tag names match in any case; attribute names and type values are compared exactly as
          // given.
          String tagName = tag.toLowerCase();
          // div and span parse their own content and close themselves
          boolean bodyParsed = false;

          if ("form".equals(tagName)) {
          	String action = "";
          	String method = "";
          	String charset = "";
          	String enctype = "";


          	for (int i = 0, n = this.tokenizer.attrCount; i < n; ++i) {
              String attrName = this.tokenizer.getAttrName(i);
              String value = this.tokenizer.getAttrValue(i);

              // Action is resolved against baseUrl; charset and enctype pass through unchanged.
              if ("action".equals(attrName))
                action = AppUtils.resolveUrl(baseUrl, this.tokenizer.getAttrValue(i));
              else if ("method".equals(attrName))
                method = this.tokenizer.getAttrValue(i);
              else if ("charset".equals(attrName))
                charset = this.tokenizer.getAttrValue(i);
              else if ("enctype".equals(attrName))
                enctype = this.tokenizer.getAttrValue(i);
          	}

          	// Example: method="POST" lowercases to "post" and gives 1; a missing method stays ""
          	// and gives 0.
          	boolean submitable = "post".equals(method.toLowerCase());


            // formId stays set while the form's content is parsed and is reset to -1 by the
            // close-side branch.
            this.formId = this.textWriter.addFormEntry(AppUtils.toUtf8Bytes(action), AppUtils.toUtf8Bytes(enctype), AppUtils.toUtf8Bytes(charset), (byte) (submitable ? 1 : 0), (byte) 1);


          } else if ("input".equals(tagName)) {
            String value = "";
            String type = "text";
            String name = "";
            // 8192 is the length limit when maxlength is absent.
            int max = 8192;
            boolean checked = false;
            String id = null;
            String src = "";
            int width = 0;
            int height = 0;
            String alt = "";

          	for (int i = 0, n = this.tokenizer.attrCount; i < n; ++i) {
              String attrName = this.tokenizer.getAttrName(i);                                              
              if ("name".equals(attrName)) {                                  
                name = this.tokenizer.getAttrValue(i);                  

              } else if ("value".equals(attrName)) {
                value = this.tokenizer.getAttrValue(i);                  
              } else if ("type".equals(attrName)) {
                type = this.tokenizer.getAttrValue(i);                  
              } else if ("size".equals(attrName)) {
                int fieldSize = AppUtils.parseHexOrInt(this.tokenizer.getAttrValue(i));
              } else if ("maxlength".equals(attrName)) {
                max = AppUtils.parseHexOrInt(this.tokenizer.getAttrValue(i));
              } else if ("checked".equals(attrName)) {
                checked = true;
              } else if ("id".equals(attrName)) {
                id = this.tokenizer.getAttrValue(i);
              } else if ("src".equals(attrName)) {
                src = this.tokenizer.getAttrValue(i);
              } else if ("width".equals(attrName)) {
                width = AppUtils.parseHexOrInt(this.tokenizer.getAttrValue(i));
              } else if ("height".equals(attrName)) {
                height = AppUtils.parseHexOrInt(this.tokenizer.getAttrValue(i));
              } else if ("alt".equals(attrName)) {
                alt = this.tokenizer.getAttrValue(i);
              }
            }

		byte[] nameBytes = AppUtils.toUtf8Bytes(name);
		// Without an id attribute, the name bytes double as the id.
		byte[] idBytes = (id == null) ? nameBytes : AppUtils.toUtf8Bytes(id);
		byte[] valueBytes = AppUtils.toUtf8Bytes(value);

            // Only exact lower-case "text" or "password" land here, with flag 1 for password;
            // other spellings fall to the final else and become plain text fields.
            if ("text".equals(type) || "password".equals(type)) {
              int flag = 0;
              if ("password".equals(type)) {
                flag = 1;
              }


              this.textWriter.addTextInput(nameBytes, valueBytes, idBytes, 1, -1, max, flag, this.formId, -1, false, false, false);
            } else if ("checkbox".equals(type) || "radio".equals(type)) {
              boolean checkbox = false;

              if ("checkbox".equals(type)) {
                checkbox = true;
              }

              // Kind 2 for a checkbox, 3 for a radio.
              this.textWriter.addCheckbox(nameBytes, valueBytes, this.formId, checked, checkbox ? 2 : 3, idBytes, false, false);
            } else if ("reset".equals(type) || "submit".equals(type) || "button".equals(type)) {
                // Kind 5 for reset; submit and button share kind 4.
                this.textWriter.addLinkTag(nameBytes, valueBytes, this.formId, "reset".equals(type) ? 5 : 4, idBytes);
            } else if ("file".equals(type)) {
              
              this.textWriter.addFileField(nameBytes, this.formId, idBytes);
            } else if ("hidden".equals(type)) {
              this.textWriter.addHiddenField(nameBytes, valueBytes, this.formId, idBytes);
            } else if ("image".equals(type)) {
              // The image field is added even with an empty src, but only a non-empty resolved URL
              // is queued for loading.
              String imageUrl = AppUtils.resolveUrl(baseUrl, src);

              this.textWriter.addImageInput(this.formId, nameBytes, idBytes, AppUtils.toUtf8Bytes(imageUrl), AppUtils.toUtf8Bytes(alt), width, height, false);


              if ((imageUrl != null) && (imageUrl.length() != 0)) {
                queueImage(imageUrl);
              }
            } else {
              // Unrecognised types are added as plain text inputs with flag 0.
              this.textWriter.addTextInput(nameBytes, valueBytes, idBytes, 1, -1, max, 0, this.formId, -1, false, false, false);
            }

        }
        else if ("br".equals(tagName)) {
          this.textWriter.beginBlock();

        } else if ("a".equals(tagName)) {
          String href = "";
          String anchorName = null;
          String id = null;
          // "__zoo__" is pushed when no class attribute is given, so the pop on close always has
          // an entry to remove.
          String cssClass = "__zoo__";

          for (int i = 0, n = this.tokenizer.attrCount; i < n; ++i) {
            String attrName = this.tokenizer.getAttrName(i);
            if ("href".equals(attrName)) {
              href = AppUtils.resolveUrl(baseUrl, this.tokenizer.getAttrValue(i));
            }
            else if ("name".equals(attrName)) {
              anchorName = this.tokenizer.getAttrValue(i);
            }
            else if ("id".equals(attrName)) {
              id = this.tokenizer.getAttrValue(i);
            }
            else if ("class".equals(attrName)) {
              cssClass = this.tokenizer.getAttrValue(i);
            }
          }

          // An id takes precedence over a name as the anchor target.
          if (AppUtils.notEmpty(id)) { this.textWriter.addAnchor(id);
          } else if (AppUtils.notEmpty(anchorName)) { this.textWriter.addAnchor(anchorName);
          }

          this.classStack.push(cssClass);

          if (href != null) {
            // Text and images until the anchor closes are attached to this link index.
            this.linkIndex = this.textWriter.addTagOpWithId(-1, -1, false, false, (byte) 1, AppUtils.toUtf8Bytes(href));

          }
        }
        else if ("img".equals(tagName)) {
                 // An img with no attributes produces nothing.
                 if ((this.tokenizer.attrCount <= 0 ? 0 : 1) != 0) {
                    String srcValue = "";
                    String altValue = "";
                    for (int i = 0, n = this.tokenizer.attrCount; i < n; ++i) {
                      String attrName = this.tokenizer.getAttrName(i);
                      if ("src".equals(attrName)) {
                        if (this.baseHref != null && this.baseHref.length() > 0) {
                          String base = this.baseUrl;
                          if (!this.baseHref.startsWith("http://")) {
                            int slash = base.lastIndexOf('/');
                            if (slash > 0)
                              base = base.substring(0, slash + 1) + this.baseHref + base.substring(slash + 1, base.length());
                          } else {
                            base = this.baseHref;
                          }
                          srcValue = AppUtils.resolveUrl(base, this.tokenizer.getAttrValue(i));
                        } else {
                          srcValue = AppUtils.resolveUrl(this.baseUrl, this.tokenizer.getAttrValue(i));
                        }
                      } else if ("width".equals(attrName)) {
                        
                      } else if ("height".equals(attrName)) {
                      }
                      else if ("alt".equals(attrName))
                      {
                        altValue = this.tokenizer.getAttrValue(i);
                      }
                    }
                    if ((srcValue != null) && (srcValue.length() != 0))
                    {
                      new StringBuffer().append(srcValue).append("#").append(0).append(",").append(0).toString();

                      // Inside a link, the image joins that link's index.
                      if (this.linkIndex != -1) {
                        this.textWriter.addImageOp(AppUtils.toUtf8Bytes(srcValue), 0, 0, false, this.linkIndex, AppUtils.toUtf8Bytes(altValue));

                      }
                      else
                      {
                        // Outside a link, a standalone "img" tag op is made to hold the image, and
                        // linkIndex goes back to -1 so the text that follows is not linked.
                        this.linkIndex = this.textWriter.addTagOp(-1, false, true, (byte) 1, AppUtils.toUtf8Bytes("img"));
                        this.textWriter.addImageOp(AppUtils.toUtf8Bytes(srcValue), 0, 0, false, this.linkIndex, AppUtils.toUtf8Bytes(altValue));

                        this.linkIndex = -1;
                      }

                      // Loading is queued only when a fetcher exists; queueImage also checks the
                      // image mode setting.
                      if ((srcValue != null) && (srcValue.length() != 0) && (this.fetcher != null)) {
                        queueImage(srcValue);
                      }


                      // Repaints after each image so it appears while parsing continues.
                      this.app.repaint();
                    }
             }
          }

        else if ("font".equals(tagName)) {
            this.startFont();
        }

        else if ("select".equals(tagName)) {
            this.startSelect();
        }
        else if ("option".equals(tagName)) {
        		this.startOption();
        	}
       else if ("title".equals(tagName)) {
       			// While set, addText sends text to setTitle instead of the body.
       			this.inTitle = true; 
       		}
       else if ("style".equals(tagName)) {
 				// While set, addText parses text as CSS into page.attributes, the table the div
 				// and span class lookups read.
 				this.inStyle = true; 
 				}
       else if ("script".equals(tagName)) {
       }

        else if ("hr".equals(tagName)) {
          this.textWriter.addLineBreak();
        }        
        else if ("big".equals(tagName)) {
        		} else if ("small".equals(tagName)) { }
       else if ("b".equals(tagName) || "strong".equals(tagName)) {
          // Matched by the popFont in the close branch for b and strong.
          this.textWriter.pushStyle(Font.STYLE_BOLD);
        } else if ("i".equals(tagName) || "italic".equals(tagName) || "u".equals(tagName)) {
        } else if ("p".equals(tagName)) {

            this.textWriter.beginBlock();
        } else if ("div".equals(tagName)) {
            // openDivBlock and openSpan parse their own content and undo their state, so
            // bodyParsed skips the close-side branch below.
            openDivBlock();
            bodyParsed = true;
        } else if ("span".equals(tagName))
        {
           openSpan();
           bodyParsed = true;
        } else if ("base".equals(tagName))
        {
          handleBase();
        } else if ("meta".equals(tagName))
        {
          handleMetaRefresh();
        } else if ("td".equals(tagName))
        {
          startTableCell();
        } else if ("textarea".equals(tagName))
        {
          startTextarea();
        } else if ("ucf".equals(tagName)) {
          handleHeaderField();
        } else if ("h1".equals(tagName) || "h2".equals(tagName) || "h3".equals(tagName)
            || "h4".equals(tagName) || "h5".equals(tagName) || "h6".equals(tagName)) {
          // h1 and h2 map to large, h3 and h4 to medium, h5 and h6 to small; the size is popped
          // when the heading closes.
          int fontLevel = Font.SIZE_SMALL;
          if ("h1".equals(tagName) || "h2".equals(tagName))
          {
            fontLevel = Font.SIZE_LARGE;
          } else if ("h3".equals(tagName) || "h4".equals(tagName)) {
            fontLevel = Font.SIZE_MEDIUM;
          }
          this.textWriter.pushSize(fontLevel);
          this.textWriter.beginBlock();
        }
        else if ("body".equals(tagName))
        {
          inBody = true;
        }


        // Runs once the element's children have been parsed, so each branch here undoes or
        // completes its open-side handler.
        if (!bodyParsed) {
          advance();
          if ("form".equals(tagName)) {
            // Controls after the form closes get formId -1.
            this.formId = -1;
          }
          else if ("a".equals(tagName)) {
            if (this.linkIndex != -1) {
              this.linkIndex = -1;
            }

            if (!this.classStack.empty())
              this.classStack.pop();
          }
          else if ("font".equals(tagName)) {
            // Undoes startFont: link color back to default and its pushed size popped.
            this.textWriter.resetLinkColor();
            this.textWriter.popFont();

          }
          else if ("select".equals(tagName)) {

	          // selectOpen keeps the control from being added twice; its width is half the screen
	          // width, e.g. 120 for a 240-pixel screen.
	          if (this.selectOpen) {
	          	this.selectOpen = false;
	            // The select name serves as both name and id.
	            byte[] nameBytes = AppUtils.toUtf8Bytes(this.selectName);
	            this.textWriter.addSelect(nameBytes, nameBytes, this.selectMultiple, false, this.formId, -1, (byte) 0, this.selectOptions, AppHost.screenWidth >> 1);
	
	            this.selectOptions = null;
	          }
	          
          }else if ("option".equals(tagName)) {

            // The option is stored only after its content is parsed, so optionLabel holds its
            // text. addText assigns rather than appends, so if nested tags split the text, the
            // last chunk wins, and the label stays null when there was no text.
            if (this.selectOptions == null)
              this.selectOptions = new Vector();
            Object[] option = { this.optionLabel, AppUtils.toUtf8Bytes(this.optionValue), new Boolean(this.optionSelected) };

            this.selectOptions.addElement(option);
            
            this.inOption = false;
            this.optionValue = null;
            this.optionLabel = null;
          } else if ("title".equals(tagName)) 
          {
            this.inTitle = false;
          } else if ("style".equals(tagName)) 
          {
            this.inStyle = false;
            
          } else if ("script".equals(tagName)) {

          }
          else if (("big".equals(tagName)) || ("small".equals(tagName))) { }
          else if ("b".equals(tagName) || "strong".equals(tagName)) {
            this.textWriter.popFont();
          }
          else if ("i".equals(tagName) || "em".equals(tagName) || "u".equals(tagName)) {
          } else if ("p".equals(tagName) || "div".equals(tagName) || "span".equals(tagName))
          {

          }
          else if ("td".equals(tagName)) {
            // The color pushed by startTableCell is popped only when bit 1 of parseFlags is set.
            if (AppUtils.hasBits(this.parseFlags, 1)) {
              this.textWriter.popColor(true);
            }
          }
          else if ("textarea".equals(tagName)) {
            // A textarea without a name still gets an empty key, used as both name and id.
            byte[] key = AppUtils.toUtf8Bytes(this.textareaName);
            byte[] val = AppUtils.toUtf8Bytes(this.textareaText);
            if (key == null) key = new byte[0];
            // The value is the last text chunk seen inside the textarea, or null if none.
            if (this.textareaOpen) {
              this.textWriter.addTextInput(key, val, key, 0, 0, -1, 18, this.formId, -1, false, false, false);
            }
            this.textareaOpen = false;
            this.textareaText = null;
            this.textareaName = null;
          } else if ("h1".equals(tagName) || "h2".equals(tagName) || "h3".equals(tagName)
              || "h4".equals(tagName) || "h5".equals(tagName) || "h6".equals(tagName))
          {
            this.textWriter.popFont();
          }
          else if ("body".equals(tagName))
          {
            inBody = false;
          }

        }

        if (!this.finished) {
          // After any element the current token has to be the closing token, which is then
          // consumed; skipped when parsing has finished.
          this.tokenizer.require(3, "", null);

          this.tokenizer.advance();
        }
     break;

      default:
        // Only type 4 tokens, and type 6 tokens with a tag name, are kept. Each is trimmed and
        // appended with no separator, so "a " then " b" buffer as "ab".
        int tokenType = this.tokenizer.tokenType;
        String content = this.tokenizer.getText();
        if ((content!=null) && (content.length()>0)  ) {
    			content = content.trim();
    				if ((content!=null) && (content.length()>0)  ) {
    	          if ((tokenType == 4) ||
    	            ((tokenType == 6) && (this.tokenizer.tagName != null))) {
    	          if (text == null) {
    	            text = new StringBuffer();
    	          }
    	          text.append(content);
    	        }
            } 
        }
        this.tokenizer.advance();
        break;
      }

      }
    	while ((done==false) && (finished==false));
  }

  /**
   * Routes a trimmed run by context in fixed order: style, title, option, textarea, then ordinary
   * body text. Only the last path adds layout output, runs the next-page check and repaints.
   */
  private void addText(String text) {
    if ((text!=null) && (text.length()>0)  ) {
	    text = text.trim();
	    if ((text!=null) && (text.length()>0)  ) {
	     if (this.inStyle) {
	     	 // page.attributes is created on first use; CSS errors are swallowed and the run is
	     	 // dropped.
	     	 if (this.page.attributes==null) this.page.attributes = new Hashtable();
	          TextUtil textparser = new TextUtil();
	          textparser.styleTable = this.page.attributes;
	
	          	try {
	        			textparser.parseCss(text);
	        		 return;
	       		} catch (Exception e) {
	       			return;
	       		}
	         }
	   else if (this.inTitle) {
	     this.textWriter.setTitle(AppUtils.toUtf8Bytes(text));
		  return;
	    }
	    else if (this.inOption) { 
	      this.optionLabel = text; 
	      return;
	    }
	    else if (this.textareaOpen) { 
	      // Each chunk replaces the previous one instead of being appended.
	      this.textareaText = text;
	      return;
	    }
	
	    String cssClass = null;
	    if (!this.classStack.empty()) {
	      cssClass = (String)this.classStack.peek();
	    }
	
	    if (this.inBody) {
	      this.textWriter.addText(AppUtils.toUtf8Bytes(text), this.linkIndex, cssClass, this.alignment);
	    }
	    // A link whose label passes the next-page test marks the page position when its keyword
	    // index is no worse than the best one so far.
	    if ((this.linkIndex != -1) &&
				AppUtils.isNextPageLabel(text)) {
			int keywordIndex = AppUtils.findNextKeywordIndex(text);
	      if (keywordIndex <= this.bestKeywordIndex) {
	        this.bestKeywordIndex = keywordIndex;
	        // Records page.maxIndex as it stands after this run has been added.
	        this.markPosition = this.page.maxIndex;
	      }
	    }
	    
	    this.app.repaint();
		}
    }
  }

  /**
   * Takes a font size from the class (lookup kind 5), lets an inline font-size override it, then
   * parses the span's children and undoes the class push and size push in reverse order.
   */
  private void openSpan() throws IOException {
    int level = -1;

          String cssClass = null;
    String style = null;
          

    for (int i = 0, n = this.tokenizer.attrCount; i < n; ++i) {
      String key = this.tokenizer.getAttrName(i);
      String value = this.tokenizer.getAttrValue(i);

      if ("class".equals(key))
        cssClass = value;
      else if ("style".equals(key))
        style = value;
    }


    if (cssClass != null) {
      this.classStack.push(cssClass);
      int classLevel = TextUtil.lookupStyle(cssClass, this.page.attributes, 5);
      if (classLevel != -1) {
        level = classLevel;
      }
    }

    if ((style != null) && (style.indexOf("font-size") != -1))
    {


      Hashtable declarations = null;
      TextUtil textparser = new TextUtil();
      // A parse failure is swallowed and leaves declarations null.
      try {
        declarations = textparser.parseStyle(style);
      }
      catch (IOException e) {
      }
      int styleLevel = TextUtil.toFontSize(declarations.get("font-size"));
      if (styleLevel != -1) {
        level = styleLevel;
      }
    }

    if (level != -1)
      this.textWriter.pushSize(level);
    // Children parse with the class on top of classStack and the size pushed.
    advance();
    if (cssClass != null) {
      this.classStack.pop();
    }
    if (level != -1) {
      this.textWriter.popFont();
    }
  }

  /**
   * Passes a ucf tag's type and value attributes to metaSink, only when both are present.
   */
  private void handleHeaderField() {
    String command = null;
    String argument = null;
    for (int i = 0, n = this.tokenizer.attrCount; i < n; ++i) {
      String key = this.tokenizer.getAttrName(i);
      String value = this.tokenizer.getAttrValue(i);

      if ("type".equals(key)) {
        command = value;
      }
      if ("value".equals(key)) {
        argument = value;
      }
    }
    if ((command != null) && (argument != null))
      this.metaSink.handleCommand(command, argument);
  }

  /**
   * Marks a textarea as open so that its text is captured and the field is emitted on close; the
   * name may remain null.
   */
  private final void startTextarea() {
    String name = null;
    for (int i = 0, n = this.tokenizer.attrCount; i < n; ++i) {
      String key = this.tokenizer.getAttrName(i);
      String value = this.tokenizer.getAttrValue(i);
      if ("name".equals(key)) {
        name = value;
      }
    }
    this.textareaOpen = true;
    this.textareaName = name;
  }

  private void startTableCell() {
    String bgcolor = null;
    for (int i = 0, n = this.tokenizer.attrCount; i < n; ++i) {
      String key = this.tokenizer.getAttrName(i);
      String value = this.tokenizer.getAttrValue(i);

      if ("bgcolor".equals(key)) {
        bgcolor = value;
      }
    }

    // 0xFFFFFF is used unless bgcolor starts with '#'. Example: "#336699" is parsed as "0x336699";
    // a named color keeps the default.
    int cellBgColor = 16777215;
    if ((bgcolor != null && bgcolor.length() > 0) && (bgcolor.charAt(0) == '#')) {
      cellBgColor = AppUtils.parseHexOrInt(new StringBuffer().append("0x").append(bgcolor.substring(1, bgcolor.length())).toString());
    }

    // Pushed for every cell, whatever parseFlags holds.
    this.textWriter.pushColor(cellBgColor, true);
  }

  private void handleMetaRefresh() {
    String httpEquiv = null;
    String content = null;

    for (int i = 0, n = this.tokenizer.attrCount; i < n; ++i) {
      String key = this.tokenizer.getAttrName(i);
      String value = this.tokenizer.getAttrValue(i);

      if ("http-equiv".equals(key))
        httpEquiv = value;
      else if ("content".equals(key))
        content = value;
    }
    // Matches only the exact lower-case "refresh". Example: content "5" with fetcher url U is
    // stored as "refresh|5;U", while "5;url=x" is kept as given.
    if (("refresh".equals(httpEquiv)) && (content != null)) {
      if (this.refreshUrls == null) {
        this.refreshUrls = new Vector();
      }
      String entry = AppUtils.concat3(httpEquiv, "|", content.indexOf(';') != -1 ? content : AppUtils.concat3(content, ";", this.fetcher.url));


      this.refreshUrls.addElement(entry);
    }
  }


  /**
   * Applies a div's class, id and inline style: link color, background, margins, alignment and
   * font size. It parses the children, then restores the saved field values and pops what it
   * pushed.
   */
  private void openDivBlock() throws IOException {
      int colorValue = -1;

    String style = null;

    String cssClass = null;

    String id = null;

    for (int i = 0, n = this.tokenizer.attrCount; i < n; ++i) {
      String key = this.tokenizer.getAttrName(i);
      String value = this.tokenizer.getAttrValue(i);

      if ("style".equals(key)) {
        style = value;
      } else if ("class".equals(key))
        cssClass = value;
      else if ("id".equals(key)) {
        id = value;
      }
    }

	int newFontSize;
    int oldLevel, oldAlignment, oldBackgroundColor, oldLinkColor;

        

    int[][] margins = null;


    // Fields are saved here so nested divs return to their parent's values when they close.
    oldLevel = this.savedLevel;    oldAlignment = this.alignment;     oldBackgroundColor = this.backgroundColor; oldLinkColor = this.linkColor;




    String alignText = null;

    newFontSize = -1;

    if (cssClass != null) {
      
       // Lookup kinds used here: 1 link color, 2 background, 3 margins as int[2][3], 4 alignment
       // text, 5 font size; -1 means not found for the int kinds.
       int color= TextUtil.lookupStyle(cssClass, this.page.attributes, 1);
      if (color != -1) {
        this.linkColor = color;
      }
int background = TextUtil.lookupStyle(cssClass, this.page.attributes, 2);
       if (background != -1) {
        this.backgroundColor = background;
      }




    margins = (int[][]) TextUtil.lookupBoxValues(cssClass, this.page.attributes, 3);
 	alignText = (String) TextUtil.lookupBoxValues(cssClass, this.page.attributes, 4);
 	newFontSize = TextUtil.lookupStyle(cssClass, this.page.attributes, 5);
	
            // Only "center" changes alignment; other values keep the parent's.
            if ("center".equals(alignText)) {
	            this.alignment = 1;
          }
      }

    if (id != null) {
      // The id is looked up as "#id"; a result of 0 means no background.
      int idBackground = TextUtil.lookupBackground(new StringBuffer().append('#').append(id).toString(), this.page.attributes);

      if (idBackground != 0) {
        this.backgroundColor = idBackground;
      }
    }    
    // The inline style is parsed only when it mentions background-color or font-size; when it is
    // parsed, its font-size result replaces the class size.
    if ((style != null) && (style.indexOf("background-color") != -1  || style.indexOf("font-size") != -1)) {
      TextUtil textparser = new TextUtil();
      try {
        Hashtable table = textparser.parseStyle(style);
        colorValue = TextUtil.parseColorObject(table.get("background-color"));
        newFontSize = TextUtil.toFontSize(table.get("font-size"));
        if (colorValue != -1) {
          this.backgroundColor = colorValue;
        }
      }
      catch (Exception e)
      {
      }
    }

    // margins[0] gives a rule before the content and margins[1] one after; each is drawn only when
    // its first value is non-zero.
    if ((margins != null) && (margins[0][0] != 0)) {
      this.textWriter.addRule(margins[0][0], margins[0][1], margins[0][2]);
    }

    if (newFontSize != -1) {
      this.textWriter.pushSize(newFontSize);
    }
    if (this.linkColor != -1) {
      this.textWriter.setLinkColor(this.linkColor);
    }
    // A color is pushed even when backgroundColor is -1, so the popColor after the content is
    // always balanced.
    this.textWriter.pushColor(this.backgroundColor, true);

    this.textWriter.beginBlock();

    advance();

    this.savedLevel = oldLevel;    this.alignment = oldAlignment;  this.backgroundColor = oldBackgroundColor; this.linkColor = oldLinkColor;
    // Reapplies the parent's link color, or resets it when the parent had none.
    if (this.linkColor != -1) {
      this.textWriter.setLinkColor(this.linkColor);
    } else {
      this.textWriter.resetLinkColor();
    }
    this.textWriter.popColor(true);

    if (newFontSize != -1) {
      this.textWriter.popFont();
    }

    if ((margins != null) && (margins[1][0] != 0))
      this.textWriter.addRule(margins[1][0], margins[1][1], margins[1][2]);
  }

  /**
   * Sets baseHref from the href attribute; an empty or null value becomes "" and the last href
   * wins.
   */
  private void handleBase() {
    for (int i = 0, n = this.tokenizer.attrCount; i < n; ++i) {
      String key = this.tokenizer.getAttrName(i);
      String value = this.tokenizer.getAttrValue(i);

      if ("href".equals(key))
        this.baseHref = ((value != null) && (value.length() != 0) ? value : "");
    }
  }

  /**
   * Opens an option: text now goes to optionLabel, the value defaults to "", and a selected
   * attribute of any value marks it selected.
   */
  private void startOption()
  {
    this.inOption = true;

    String value = "";

    boolean selected = false;
    for (int i = 0, n = this.tokenizer.attrCount; i < n; ++i) {
      String key = this.tokenizer.getAttrName(i);
      String tempvalue = this.tokenizer.getAttrValue(i);

      if ("value".equals(key))
      {
        value = tempvalue;
      }
      else if ("selected".equals(key)) {
        selected = true;
      }
    }
    this.optionValue = value;

    this.optionSelected = selected;
  }

  /**
   * Records name and multiple for the select that is opening. A select with no attributes is named
   * "emptyName"; multiple is set only by a value equal to "true" in any case.
   */
  private void startSelect() {
    int n = this.tokenizer.attrCount;
    this.selectOpen = true;

    if (n <= 0)
    {
      this.selectName = "emptyName";
      return; }
    String name = "";

    boolean multiple = false;
    for (int i = 0; i < n; ++i) {
      String key = this.tokenizer.getAttrName(i);

      if ("name".equals(key))
        name = this.tokenizer.getAttrValue(i);
      else if ("multiple".equals(key)) {
        String tempMultiple = this.tokenizer.getAttrValue(i);
        if ((tempMultiple != null) && ("true".equals(tempMultiple.toLowerCase())))
          multiple = true;
      }
    }
    // getAttrValue may give null, which becomes an empty name.
    if (name == null)
      this.selectName = "";
    else
      this.selectName = name;
    this.selectMultiple = multiple;
  }

  /**
   * Sets the link color from a '#'-prefixed color, otherwise 0, and pushes a size. size above 4
   * maps to large and anything else, including the default 1, to small; e.g. size="5" gives large.
   */
  private void startFont() {
    int n = this.tokenizer.attrCount;
    String color = null;
    String size = null;
    for (int i = 0; i < n; ++i) {
      String key = this.tokenizer.getAttrName(i);
      if ("color".equals(key))
        color = this.tokenizer.getAttrValue(i);
      if ("size".equals(key))
        size = this.tokenizer.getAttrValue(i);
    }


    int rgb = 0;
    if ((AppUtils.notEmpty(color)) &&
      (color.charAt(0) == '#'))
      rgb = AppUtils.parseHexOrInt(new StringBuffer().append("0x").append(color.substring(1, color.length())).toString());

    this.textWriter.setLinkColor(rgb);

    int fontSize = 1;
    if (AppUtils.notEmpty(size)) {
      fontSize = AppUtils.parseHexOrInt(size);
    }
    int level = fontSize > 4 ? Font.SIZE_LARGE : Font.SIZE_SMALL;

    this.textWriter.pushSize(level);
  }

  private void queueImage(String url) { 
    // Image mode 0 skips loading.
    if (RecordSettings.imageMode ==0) return;
    if (this.imageLoader == null) {
      this.imageLoader = new PageFetcher(this.page, this.textWriter);
      this.imageLoader.start();
    }

    this.imageLoader.addPrefetch(url);
  }

  // A value is sent as a file only for a file field of the form, and only the file the user chose for it.
  private static boolean isChosenFile(Page form, String key, String value) {
    // A null form or a null control list gives a loop bound of 0 and so false. A match needs a
    // Choice with type 12 and kind 6 whose text equals the value and whose decoded name equals the
    // key.
    for (int i = 0, n = (form == null) || (form.controls == null) ? 0 : form.controls.size(); i < n; ++i) {
      Object o = form.controls.elementAt(i);
      if ((o instanceof Choice) && (((Choice) o).type == 12) && (((Choice) o).kind == 6)
        && (value.equals(((Choice) o).text)) && (key.equals(AppUtils.decodeUtf8(((Choice) o).name))))
        return true;
    }
    return false;
  }

  /**
   * Writes one multipart part per key into postBuffer; keys and values are parallel arrays, and
   * values has to be at least as long as keys. Parts go out in key order, followed by the closing
   * delimiter. The returned array is always empty; the body exists only in postBuffer.
   */
  public static final byte[] encodeMultipartForm(String[] keys, String[] values, String charsetName, OutputStream postBuffer, Page form)
  {
    try {
      for (int i = 0, n = keys.length; i < n; ++i) {
        String key = keys[i];
        String value = values[i];
        // Empty or null keys and the "clientAction" key are left out; a null value is sent as "".
        if ((key == null) || (key.length() == 0)) {
          continue;
        }

        if (value == null) value = "";
        if ("clientAction".equals(key)) continue;
        // A value is sent as file content only when it looks like an absolute path that does not
        // end in '/' and isChosenFile confirms it.
        if ((value != null) && (value.startsWith("/")) && (!value.endsWith("/")) && (isChosenFile(form, key, value)))
        {
          StringBuffer headerBuffer = new StringBuffer();
          headerBuffer.append("--").append("----------izQ290kHh6g3Yn2IeyJCoc").append("\r\n");
          headerBuffer.append("Content-Disposition: form-data; name=\"").append(key).append("\";");

          headerBuffer.append(" filename=\"").append(value).append("\"").append("\r\n");



          // Only a lower-case or upper-case ".jpg" suffix gets image/jpeg; every other file is
          // octet-stream.
          if ((value.endsWith(".jpg")) || (value.endsWith(".JPG")))
          {
            headerBuffer.append("Content-Type: image/jpeg").append("\r\n");
          } else {
            headerBuffer.append("Content-Type: application/octet-stream").append("\r\n");
          }

          headerBuffer.append("\r\n");
          // Headers use the platform default encoding; only field values use charsetName.
          postBuffer.write(headerBuffer.toString().getBytes());

          FileBrowser.writeFileTo(value, postBuffer);

          postBuffer.write("\r\n".getBytes());
        } else {
          StringBuffer segment1 = new StringBuffer();
          segment1.append("--").append("----------izQ290kHh6g3Yn2IeyJCoc").append("\r\n");
          segment1.append("Content-Disposition: form-data; name=\"").append(key).append("\"");
          segment1.append("\r\n\r\n");

          ByteArrayOutputStream buf = new ByteArrayOutputStream();
          buf.write(segment1.toString().getBytes());
          // An unknown charsetName throws an UnsupportedEncodingException, an IOException, which
          // the catch swallows and which ends writing at this part.
          byte[] valArray = value.getBytes(charsetName);
          buf.write(valArray);
          buf.write("\r\n".getBytes());
          postBuffer.write(buf.toByteArray());
        }
      }
   
      // The closing delimiter is the boundary with "--" on both sides, ending the body.
      postBuffer.write("--".getBytes());
      postBuffer.write("----------izQ290kHh6g3Yn2IeyJCoc".getBytes());
      postBuffer.write("--\r\n".getBytes());
    }
    catch (IOException e) {
    }
    // Any IOException above is swallowed, so bytes already written stay in postBuffer and the
    // caller gets the same empty result.
    return new byte[0];
  }
}
