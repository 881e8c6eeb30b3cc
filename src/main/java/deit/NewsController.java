/*
 * Runs the whole news reader on its own thread. run loads the resource pack, starts the event bus
 * and screen manager, and opens the record caches. It then hands control to initialize, and
 * afterwards closes the caches, releases everything, opens pendingUrl if one was set and destroys
 * the MIDlet. initialize builds the bars, theme and a two-page list (news view, then article
 * reader) and loops, blocking in EventWaiter until a softkey, popup item or key sequence posts a
 * command event. Every dialog helper below blocks that same thread the same way and returns only
 * after one of the events it waits for arrives.
 */
package deit;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Содержит основную логику приложения.<br>
 * Вызов метода start() запускает приложение.
 */
public final class NewsController extends BaseScreen implements Runnable {
	
	/**
	 * Lazily created singleton; the constructor is private, so getInstance is the only way to
	 * obtain the controller.
	 */
	private static NewsController instance = null;
	/**
	 * Текст версии приложения: "v" и значение свойства 'MIDlet-Version'.
	 */
	String versionText = "v" + Main.getInstance().getAppProperty("MIDlet-Version");
	/**
	 * URL, который открывается после завершения работы приложения.
	 */
	private String pendingUrl = null;
	/**
	 * true, если проверка наличия новой версии уже выполнялась.
	 */
	private boolean versionChecked = false;

	/**
	 * Command events posted by softkey buttons, popup items and key sequences. The main loop
	 * compares what EventWaiter returns against these objects by identity, so each field must keep
	 * its own distinct instance.
	 */
	private static Event cmdMenu = new Event();
	public final static Event cmdPlay = new Event();
	private static Event cmdExit = new Event();
	private static Event cmdUpdate = new Event();
	private static Event cmdSwitchView = new Event();
	private static Event cmdCancel = new Event();
	private static Event cmdSettings = new Event();
	private static Event cmdRefresh = new Event();
	private static Event cmdMinimize = new Event();
	static {
		// отдельный экземпляр, создаваемый между событиями
		new Event();
	}
	private static Event cmdConfirm = new Event();
	public final static Event cmdText = new Event();
	private static Event cmdBack = new Event();
	private static Event cmdWatchVideo = new Event();
	private static Event cmdDownload3gp = new Event();
	
	/**
	 * Article text page, created in initialize and appended as page 1 of the page list. It is set
	 * back to null when initialize returns, and showSettingsMenu calls applyTextSize on it after
	 * the font settings are saved.
	 */
	private NewsViewScreen reader = null;
	
	/**
	 * Not synchronized; the first call creates the instance and every later call returns that same
	 * object.
	 */
	public static NewsController getInstance() {
		if (instance == null) {
			instance = new NewsController();
		}
		return instance;
	}
	
	private NewsController() {
	}
	
	
	/**
	 * Builds a new array on each call, listing the resource groups this screen uses.
	 */
	public final byte[] getResourceIds(){
		return new byte[] { Constants.RES_BASE, Constants.RES_SOFTKEYS, Constants.RES_ICONS, Constants.RES_LOADING, Constants.RES_MENU, Constants.RES_CONTROLS, Constants.RES_FONTS }; 
	}
		
	/**
	 * Static shortcut to DrawUtil's screen width, so callers do not need the controller instance.
	 */
	public static int getWidth() {
		return DrawUtil.getScreenWidth();
	}
	
	/**
	 * Запускает приложение в новом потоке.
	 */
	public final void start() {
		// run executes on a new thread so the caller returns at once; every blocking wait in this
		// class happens on that thread.
		new Thread(this).start();
	}
	
	
	/**
	 * Точка входа в приложение.
	 */
	public final void run() {
	    // Collects garbage before loading the resource pack, which is the first large allocation.
	    DrawUtil.collectGarbage(0);
	    
	    //-> загрузка ресурсов
	    try {
	    	// Any failure while loading the pack, including running out of memory, ends the MIDlet
	    	// at once; nothing has been started yet, so there is nothing to release.
	    	ResourceLoader.load("file:///res/main.rp", Constants.getResourceFactory());
	    } catch(Exception e) {
	    	Main.getInstance().notifyDestroyed();
	    	return;
	    } catch (OutOfMemoryError e) {
	    	Main.getInstance().notifyDestroyed();
	    	return;
	    }
	    
	    //-> создание ScreenManager
	    try {
	    	// The event bus must be running before the screen manager is shown. If either step
	    	// fails, the bus is stopped and the already loaded resources are released before the
	    	// MIDlet is destroyed.
	    	EventBus.getInstance().start();
	    	ScreenManager.getInstance().show(Main.getDisplay());
	    } catch (Exception e) {
	    	EventBus.getInstance().stop();
	    	ResourceLoader.releaseAll();
	    	Main.getInstance().notifyDestroyed();
	    	return;
	    } catch (OutOfMemoryError e) {
	    	EventBus.getInstance().stop();
	    	ResourceLoader.releaseAll();
	    	Main.getInstance().notifyDestroyed();
	    	return;
	    }
	    
	    // From here on, the finally block always unregisters the screen loader, stops the game and
	    // event bus and releases resources. The three catches only turn a failure into a message
	    // shown through Log.
	    try {
	    	//-> регистрация обработчиков
	    	ScreenLoader.getInstance().runLoad(this, Main.getInstance());
			// The game loop starts before any widget is shown; the log view is hidden for normal
			// use.
			Game.getInstance().start();
			Log.setVisible(false);
			
			//-> общие настройки
			Constants.loadingIndicator = new AnimatedSprite(Constants.RES_LOADING);
			Constants.loadingIndicator.looping = true;
			Constants.loadingIndicator.setSequence(0);
			ScreenManager.getInstance().addActionListener(Constants.loadingIndicator);
			
			//-> открываем все RecordStore
			try {
				// Each cache is opened in its own try, so one store that fails to open does not
				// stop the others. The same six names are closed in the same order after
				// initialize returns.
				RecordCache.get("prop").open();
			} catch (Exception e) {
				Log.error(e);
			}
			try {
				RecordCache.get("imgb").open();
			} catch (Exception e) {
				Log.error(e);
			}
			try {
				RecordCache.get("imgm").open();
			} catch (Exception e) {
				Log.error(e);
			}
			try {
				RecordCache.get("feed").open();
			} catch (Exception e) {
				Log.error(e);
			}
			try {
				RecordCache.get("text").open();
			} catch (Exception e) {
				Log.error(e);
			}
			try {
				RecordCache.get("desc").open();
			} catch (Exception e) {
				Log.error(e);
			}
			
			//-> инициализация
			try {
				// initialize returns only when the user exits or accepts an upgrade. If it throws,
				// the error is logged, the thread pauses four seconds, and checkNewVersion is
				// tried, which can set pendingUrl so an upgrade is still offered.
				initialize();
			} catch (Exception e) {
				Log.error(e);
				try { Thread.sleep(4000); } catch (InterruptedException e2) { }
				try { checkNewVersion(); } catch (Exception e2) {}
			} catch (Error e) {
				Log.error(e);
				try { Thread.sleep(4000); } catch (InterruptedException e2) { }
				try { checkNewVersion(); } catch (Exception e2) {}
			}
			//-> закрываем все RecordStore
			try {
				// Closing mirrors the opening above, again one try per cache, so every store gets
				// its close call even if an earlier one fails.
				RecordCache.get("prop").close();
			} catch (Exception e) {
				Log.error(e);
			}
			try {
				RecordCache.get("imgb").close();
			} catch (Exception e) {
				Log.error(e);
			}
			try {
				RecordCache.get("imgm").close();
			} catch (Exception e) {
				Log.error(e);
			}
			try {
				RecordCache.get("feed").close();
			} catch (Exception e) {
				Log.error(e);
			}
			try {
				RecordCache.get("text").close();
			} catch (Exception e) {
				Log.error(e);
			}
			try {
				RecordCache.get("desc").close();
			} catch (Exception e) {
				Log.error(e);
			}
			// Posts CollapsibleWidget.HIDE and stops UpdateChecker before the teardown in finally
			// runs.
			EventBus.getInstance().post(CollapsibleWidget.HIDE);
			UpdateChecker.stop();
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is caught before the general Error clause, so low memory gets its
			// own message.
			Log.show("Недостаточно памяти для работы приложения!");
		} catch (Error e) {
			Log.show("Ошибка приожения!");
		} catch (Exception e) {
			Log.show("Error: " + e + " " + e.getMessage());
		} finally {
			//-> освобождаем ресурсы
			ScreenLoader.getInstance().runLoad(null, Main.getInstance());
			Game.getInstance().stop();
			EventBus.getInstance().stop();
			ResourceLoader.releaseAll();
		}
		
		// pendingUrl is set only by checkNewVersion when the user agrees to upgrade. The platform
		// request is made after all resources are released, and ConnectionNotFoundException is
		// ignored so the MIDlet still exits.
		try {
		    if (pendingUrl != null) {
		    	Main.getInstance().platformRequest(pendingUrl);
		    }
		} catch (ConnectionNotFoundException ex) { }
		
		Main.getInstance().notifyDestroyed();
	}
	
	/**
	 * Builds a softkey frame showing the given image id, with an optional icon anchored at
	 * position 2; pass -1 for no icon. Callers chain addCodeTarget on the result to bind an event
	 * to a key code.
	 */
	private static Widget2 createButton(int text, int icon) {
		Widget2 button = new FrameImage().asFrame(text);
		if (icon != -1) {
			button.addLayout(new AnchoredWidget(new FrameImage().asFrame(icon), 2));
		}
		return button;
	}
	
	/**
	 * Same as createButton, but the base widget is a CollapsibleWidget instead of a FrameImage.
	 */
	private static Widget2 createBlinkingButton(int text, int icon) {
		Widget2 button = new CollapsibleWidget().asFrame(text);
		if (icon != -1) {
			button.addLayout(new AnchoredWidget(new FrameImage().asFrame(icon), 2));
		}
		return button;
	}
	
	/**
	 * Инициализация приложения. Метод блокирует текущий поток.
	 */
	private void initialize() {
		// The title bar is added only on screens taller than 130 pixels, and its logo only on
		// screens wider than 176. For example, a 176x208 screen gets the bar without the logo, and
		// a 240x320 screen gets both.
		int screenHeight = DrawUtil.getScreenHeight();
		if (screenHeight > 130) {
			Widget2 titleBar = new Widget2();
			titleBar.addWidget(new Decoration().setIconWithAlignment(Constants.IMG_TITLE_BAR, 16))
					.setHeight(DrawUtil.getPackedHeight(Constants.IMG_TITLE_BAR));
			if (DrawUtil.getScreenWidth() > 176) {
				titleBar.addWidget(new Decoration().setIconWithAlignment(Constants.IMG_TITLE_LOGO, 1));
			}
			Log.show("setTitleBar");
			setTopBar(titleBar);
		}
	    // The bottom bar spans the screen width and takes its height from the packed bar
	    // background image; it is the Input singleton whose softkeys every branch below replaces.
	    Input.getInstance().setWidth(DrawUtil.getScreenWidth());
	    Input.getInstance().setHeight(DrawUtil.getPackedHeight(Constants.IMG_BAR_BACKGROUND));
	    Input.getInstance().layout().addWidget(new Decoration().setIcon(Constants.IMG_BAR_BACKGROUND));
	    setBottomBar(Input.getInstance());
	    
	    // Registered on each initialize call; see registerKeySequences for the exit sequence that
	    // can end any wait that includes cmdExit.
	    registerKeySequences();

	    // Theme values must be set before Theme.selectionStyle is built and before any popup or
	    // checkbox reads Theme colors.
	    Theme.choiceArrowImage = Constants.IMG_CHOICE_ARROW;
		Theme.textColor = 0xffffff;
		Theme.darkColor = 0x000000;
		Theme.accentColor = 0x697581;
		Theme.shadeColor = 0x5a6773;
		Theme.selectionStyle = new Widget2().addWidget(new Decoration(2, 2, 2, 2)
				.setIconWithAlignment(Constants.IMG_BAR_BACKGROUND, 9).setColor(Theme.accentColor).setBorderColor(Theme.darkColor));
  
		setBackColor(0);
		
		// Traffic counter at startup. showTrafficStats subtracts it from the current counter to
		// get this session's traffic; for example, 50000 stored at start and 80000 now gives
		// 30000.
		Constants.sessionTrafficStart = PropertyStore.getInt("rms_traf", 0);

		// прочитать и проапгрейдить настройки, если это первый запуск версии
		try {
			// Runs before the feed is loaded, because on first launch or after an old stored
			// version it may clear every record cache. Any Throwable is logged and startup
			// continues.
			upgradeSettings();
		} catch (Throwable e) {
			Log.error(e);
		}

	    // Page list with the news view at index 0 and the article reader at index 1;
	    // selectAndRefresh(0) or (1) flips between them.
	    ItemList pages = new ItemList();
	    pages.setVisible(true);
	    pages.setEnabled(true);
	    pages.setShowScrollbar(false);
	    pages.setShowBackground(false);
	    pages.fitToScreen();
	    pages.setWrapY(true);
	    pages.setHandlesNext(false);
	    // The screen stays inactive with the spinner shown while the stored feed is loaded.
	    setBusy(true);
	    showStatus("Инициализация...");
	    
	    ArticleFeed.getInstance().load();
	    setBusy(false);
	    setContent(pages);

	    /*
	     * Выбор способа отображения новостей.
	     */
		int viewMode = PropertyStore.getInt("prop_lastView", 0);
		// prop_lastView 0 selects slides and any other value selects the list; the switch-view
		// branch writes 0 or 1 back.
		Screen newsView;
	    if (viewMode == 0) {
	    	newsView = new SlideView();
	    } else {
	    	newsView = new ListScreen();
		}

	    //-> отобразить новости
	    pages.insert((Widget2) newsView, 0);
	    pages.selectAndRefresh(0);
	    reader = new NewsViewScreen();
	    // Within the reader page, UP or FIRE posts cmdBack without repeat, which ends the wait in
	    // the text branch.
	    reader.setTrigger(new KeyTrigger(cmdBack).setKeys(new int[] { Canvas.UP, Canvas.FIRE }).setRepeat(false).setEnabled(true));
	    pages.append(reader);
	    // Article id saved by the exit branch; 0 when none was stored or no article was current.
	    int lastAid = PropertyStore.getInt("prop_lastAid", 0);
		try {
			// A failure to show articles is only logged; the loop still starts with whatever the
			// view managed to show.
			newsView.showArticles(lastAid);
		} catch (Throwable e) {
			Log.error(e);
		}

	    // Each pass resets the three softkeys and waits for one command. cm can be rewritten as it
	    // falls through the branches in order: the menu and play popups replace it with the chosen
	    // item, and play without video becomes cmdText, so moving a branch changes which one
	    // handles a rewritten command.
	    while(true) {
	    	//-> настройка КН
	        Input.getInstance().setSoftkeys(
	        	createButton(Constants.IMG_SELECT, Constants.ICON_MENU).addCodeTarget(cmdMenu, -666),
	        	createButton(Constants.IMG_PLAY, -1).addCodeTarget(cmdPlay, Canvas.FIRE),
	        	createBlinkingButton(Constants.IMG_UPDATE, Constants.ICON_UPDATE).addCodeTarget(cmdUpdate, -777)
	        );
	        // Only the empty-feed case gets a hint; it replaces the page list until a branch
	        // restores content.
	        if (ArticleFeed.getInstance().items.size() == 0) {
	        	showStatus("Для обновления новостей нажмите кнопку \"Обновить\". Альтернативные функц. клавиши [*] и [#].");
	        }
			
	        //-> ожидание действий
	        Event cm = EventWaiter.getInstance().waitFor(new Event[] { cmdMenu, cmdPlay, cmdText, cmdUpdate, cmdWatchVideo, cmdExit });
	        // Menu opens a popup and waits again. The item chosen replaces cm and is handled by
	        // the branches below; cancel restarts the loop, which also restores the main softkeys.
	        if (cm == cmdMenu) {
	        	// привязки клавиш для всплывающего меню
		        Input.getInstance().setSoftkeys(
		        	createButton(Constants.IMG_SELECT, Constants.ICON_CONFIRM).addCodeTarget(cmdConfirm, -666),
		        	null,
		        	createBlinkingButton(Constants.IMG_CANCEL, Constants.ICON_CANCEL).addCodeTarget(cmdExit, -777)
		        );
	            
	            // The popup is rebuilt each time; cyclic so selection wraps from the last item to
	            // the first.
	            ItemList popup = new ItemList(0).setHighlight(Theme.selectionStyle).setCyclic(true);
	            // The first item offers the mode not currently shown, for example the list label
	            // while slides are displayed.
	            String popupText = newsView.isSlideMode() ? "Списком" : "Слайдами";
	            popup.append(new ScrollingText(popupText).setColor(0xffffff).addWidget(new Decoration(2, 0, 2, 0)).addKeysTarget(cmdSwitchView, new int[] {Canvas.FIRE, -666}));
	            popup.append(new ScrollingText("Настройки").setColor(0xffffff).addWidget(new Decoration(2, 0, 2, 0)).addKeysTarget(cmdSettings, new int[] {Canvas.FIRE, -666}));
	            popup.append(new ScrollingText("Свернуть").setColor(0xffffff).addWidget(new Decoration(2, 0, 2, 0)).addKeysTarget(cmdMinimize, new int[] {Canvas.FIRE, -666}));
	            popup.append(new ScrollingText("Выход").setColor(0xffffff).addWidget(new Decoration(2, 0, 2, 0)).addKeysTarget(cmdExit, new int[] {Canvas.FIRE, -666}));
	            popup.addCodeTarget(cmdCancel, -777);
	            popup.addWidget(new Decoration(1, 1, 1, 1));
	            popup.setAutoSize(true);
	            
	            ArticleHeader popupFrame = new ArticleHeader(popup);
	            popupFrame.addWidget(new Decoration(2, 2, 2, 2).setColor(Theme.darkColor).setFillColor(Theme.accentColor));
	            
	            ScrollPane popupPane = new ScrollPane();
	            popupPane.setCancelEvent(cmdCancel);
	            // The pane's viewport height is the screen height minus the bottom bar, so the
	            // popup never covers the softkeys.
	            popupPane.setViewportHeight(DrawUtil.getScreenHeight() - Input.getInstance().getHeight());
	            popupPane.start(3, popupPane.getViewportHeight(), popupFrame.getPrimary());
	            popupFrame.setVisible(true);
	            cm = EventWaiter.getInstance().waitFor(new Event[] { cmdSwitchView, cmdSettings, cmdRefresh, cmdMinimize, cmdConfirm, cmdExit, cmdCancel });
	            // The popup is hidden, reset and its pane stopped before the chosen command is
	            // handled.
	            popupFrame.setVisible(false);
	            popupFrame.reset();
	            popupPane.stop();
		        if (cm == cmdCancel) {
		        	continue;
		        }
	        }
	        // Play opens the video popup only in slide mode for an article whose video length is
	        // nonzero; otherwise it is treated as a text request, so for example FIRE in list mode
	        // opens the article text.
	        if (cm == cmdPlay) {
	        	boolean disabled = false;
	        	Article article = newsView.getCurrentItem();
	        	if (!newsView.isSlideMode() || article == null || article.getVideoLength() == 0) {
	        		disabled = true;
	        	}
	    	    if (disabled) {
	    	    	cm = cmdText;
	    	    }
	        }
	       
   	        // Video popup: text, online viewing or 3gp download, placed over the current slide.
   	        if (cm == cmdPlay) {
	        	// привязки клавиш для всплывающего меню
		        Input.getInstance().setSoftkeys(
		        	createButton(Constants.IMG_SELECT, Constants.ICON_CONFIRM).addCodeTarget(cmdConfirm, -666),
		        	null,
		        	createBlinkingButton(Constants.IMG_CANCEL, Constants.ICON_CANCEL).addCodeTarget(cmdExit, -777)
		        );
	            
	            ItemList popup = new ItemList(0).setHighlight(Theme.selectionStyle).setCyclic(true);
	            popup.setAlignment(16);
	            popup.append(new ScrollingText("Текст").setColor(0xffffff).addWidget(new Decoration(2, 0, 2, 0)).addKeysTarget(cmdText, new int[] {Canvas.FIRE, -666}));
	            popup.append(new ScrollingText("Видео on-line").setColor(0xffffff).addWidget(new Decoration(2, 0, 2, 0)).addKeysTarget(cmdWatchVideo, new int[] {Canvas.FIRE, -666}));
	            popup.append(new ScrollingText("Скачать 3gp").setColor(0xffffff).addWidget(new Decoration(2, 0, 2, 0)).addKeysTarget(cmdDownload3gp, new int[] {Canvas.FIRE, -666}));
	            popup.addCodeTarget(cmdCancel, -777);
	            popup.addWidget(new Decoration(1, 1, 1, 1));
	            popup.setAutoSize(true);
	            
	            ArticleHeader popupFrame = new ArticleHeader(popup);
	            popupFrame.addWidget(new Decoration(2, 2, 2, 2).setColor(Theme.darkColor).setFillColor(Theme.accentColor));
	            
	            ScrollPane popupPane = new ScrollPane();
	            popupPane.setCancelEvent(cmdCancel);
	            SlideView slideView = (SlideView) newsView;
	            // The slide caption is hidden while the popup sits over the slide and shown again
	            // after it closes.
	            slideView.hideCaption();
	            // The viewport height is the photo footer's y position plus 25.
	            int popupYpos = PhotoScreen.getFooterY() + 25;
	            popupPane.setViewportHeight(popupYpos);
	            // Horizontally centered: half the screen width minus half the popup width, e.g. a
	            // 240-pixel screen and a 100-pixel popup start at x = 70.
	            popupPane.start((DrawUtil.getScreenWidth() >> 1) - (popupFrame.getPrimary().getWidth() >> 1), popupPane.getViewportHeight(), popupFrame.getPrimary());
	            popupFrame.setVisible(true);
	            cm = EventWaiter.getInstance().waitFor(new Event[] { cmdWatchVideo, cmdDownload3gp, cmdText, cmdCancel });
		        popupFrame.setEnabled(false);
	            popupFrame.reset();
	            popupPane.stop();
	            slideView.showCaption();
		        if (cm == cmdCancel) {
		        	continue;
		        }
	        }
	        // Hands the 3gp address for the current article id to the platform and then calls
	        // resumeRequest. Errors are logged, and the loop continues, which restores the main
	        // softkeys.
	        if (cm == cmdDownload3gp) {
	        	Log.debug("PLAY_3GP");
	            Article article = newsView.getCurrentItem();
	            if (article != null && article.getVideoLength() != 0) {
	            	try {
		            	Main.getInstance().platformRequest("http://mobile.newsportal.example/video/" + article.getId() + ".0.0.3gp");
		            	Main.getInstance().resumeRequest();
		            	Log.debug("Resume");
		            } catch (Exception e) {
		            	Log.error(e);
		            }
				}
	            continue;
	        }
	        // The page list is detached and both views emptied before playVideo runs. Afterwards
	        // the same article id is shown again and the page list restored; if re-showing fails
	        // the view is left empty.
	        if (cm == cmdWatchVideo) {
	        	Article article = newsView.getCurrentItem();
	            if (article != null && article.getVideoLength() != 0) {
	            	int curid = 0;
	            	if (newsView.getCurrentItem() != null) {
	            		curid = newsView.getCurrentItem().getId();
	            	}
	            	setContent(null);
	            	newsView.removeArticles();
	            	reader.clearArticle();
	            	playVideo(article);
					try {
						newsView.showArticles(curid);
					} catch (Throwable e) {
						Log.debug("" + e.getMessage());
						newsView.removeArticles();
					}
	            	setContent(pages);
				}
	        }
	        // Display.setCurrent(null) asks the platform to move the MIDlet to the background; no
	        // other state changes.
	        if (cm == cmdMinimize) {
	      	  Main.getDisplay().setCurrent(null);
	        }
	        // Update flow: optional one-time version check, feed download, merge, then re-show
	        // articles. Every exit path goes through finally, which re-shows articles and restores
	        // the page list.
	        if (cm == cmdUpdate) {
	        	EventBus.getInstance().post(CollapsibleWidget.HIDE);

	        	// Remembered so the same article can be shown again when the update is cancelled
	        	// or fails.
	        	int curid = newsView.getCurrentItem() != null ? newsView.getCurrentItem().getId() : 0;
	        	int mergeResult = -1;
	            try {
	            	newsView.removeArticles();
	            	reader.clearArticle();
	            	// Stale events are cleared so an old key press does not end the waits that
	            	// follow.
	            	EventWaiter.getInstance().clear();
	            	//-> проверка на наличие новой версии
	            	if (!versionChecked) {
	    	        	Input.getInstance().setSoftkeys(null, null,
	    	        		createBlinkingButton(Constants.IMG_CANCEL, Constants.ICON_CANCEL).addCodeTarget(HttpRequest.abortState, -777));
	     	            setBusy(true);
	     	            showStatus("Проверка на наличие новой версии приложения...");
	     	            try {
	    	        		// An accepted upgrade returns from initialize, leaving run to close
	    	        		// the stores and open pendingUrl. The return passes through finally,
	    	        		// which re-shows articles before the teardown.
	    	        		if (checkNewVersion()) {
	    	        			// удалить компонент
	    	        			reader = null;
	    	        			return;
	    	        		}
	     	            } catch (FeedException e) {
	     	            	//-> ничего не делаем
	     	            }
	            	}
		            //-> начало обновления новостей
		        	Input.getInstance().setSoftkeys(null, null,
		        		createBlinkingButton(Constants.IMG_CANCEL, Constants.ICON_CANCEL).addCodeTarget(HttpRequest.abortState, -777));
		            setBusy(true);
		            showStatus("Обновление новостей...");
		            byte[] downloadFeed;
		            try {
		            	// The background checker is stopped during the fetch and restarted
		            	// afterwards only when prop_gprs is true, which is also its default.
		            	if (UpdateChecker.isRunning()) {
		            		UpdateChecker.stop();
		            	}
		            	
		            	FeedFetcher.getInstance();
			            // A null result means there is no new feed; it leads to the no-news status
			            // below.
			            downloadFeed = FeedFetcher.fetchFeed();
			            if (!UpdateChecker.isRunning() && PropertyStore.getBoolean("prop_gprs", true)) {
			            	UpdateChecker.start();
			            }
		            } catch (NetworkException e) {
		            	// A network error is shown, then turned into FeedException, the
		            	// silent-cancel path, so no second message appears.
		            	showMessage("Ошибка. " + e.getMessage()
		            		+ " Попробуйте изменить настройки разделов"
		            		+ " новостей (меню Настройки->Новости)");
		            	throw new FeedException();
		            }
		            // With nothing new, the status stays visible for one second before the update
		            // is cancelled.
		            if (downloadFeed == null) {
		            	setBusy(false);
		            	showStatus("Новых новостей нет.");
						try { Thread.sleep(1000); } catch (InterruptedException e) { }
		            	throw new FeedException();
		            }
		            //-> синхронизация
		            showStatus("Синхронизация новостей...");
		            try {
			            // mergeResult stays -1 unless mergeFeed returns; any other value makes
			            // finally jump to the feed's first article instead of the remembered one.
			            mergeResult = ArticleFeed.getInstance().mergeFeed(new FeedParser(new String(downloadFeed)));
		            } catch (ParseException e) {
		            	showMessage("Ошибка. Неизвестный формат данных.");
		            	Log.error(e);
		            	throw new FeedException();
		            }
	            } catch (FeedException e) {
	            	// отмена обновления новостей
	            } catch (Exception e) {
	            	showMessage("Ошибка. " + e.getMessage());
	            	FeedFetcher.reset();
	            } catch (OutOfMemoryError e) {
	            	showMessage("Не хватает памяти.");
	            	Log.error(e);
	            	FeedFetcher.reset();
	            } catch (Error e) {
	            	showMessage("Ошибка. " + e.getMessage());
	            	FeedFetcher.reset();
	            } finally {
	                // After a merge the first feed item becomes current; this reads firstElement,
	                // so it relies on the merged feed not being empty.
	                if (mergeResult != -1) {
	                	curid = ((Article) ArticleFeed.getInstance().items.firstElement()).getId();
	                }
		            try {
		            	newsView.showArticles(curid);
					} catch (Throwable e2) {
						Log.debug("" + e2.getMessage());
						newsView.removeArticles();
					}
		            setBusy(false);
		            setContent(pages);
	            }
	        }
	          
	        // Settings are shown over the page list; the current article id is taken first so the
	        // same article is shown again afterwards. Exceptions are logged, and the page list is
	        // restored either way.
	        if (cm == cmdSettings) {
	    		try {
	    			// синхронизация с прерываемыми событиями
	    			EventWaiter.getInstance().clear();
	    			
	    			int aid = 0;
	    			if (newsView.getCurrentItem() != null) {
	    				aid = newsView.getCurrentItem().getId();
	    			}
					showSettingsMenu();
					PhotoScreen.resetPhotoRect();
					newsView.showArticles(aid);
				} catch (Exception e) {
					Log.error(e);
				}
	            setContent(pages);
	        }
	        // Switching view deactivates the screen and shows the spinner by hand, detaches
	        // content, and replaces page 0 with the other view type. The current article id is
	        // read from the old view before it is replaced.
	        if (cm == cmdSwitchView) {
	        	setActive(false);
	            Constants.loadingIndicator.setPosition(DrawUtil.getScreenWidth() >> 1, DrawUtil.getScreenHeight() >> 1);
	            ScreenManager.getInstance().addLayer(Constants.loadingIndicator);
	            
	            EventWaiter.getInstance().clear();
	            synchronized (this) {
	            	setContent(null);
				}
				// Removing index 0 leaves the reader at index 0 until the new view is inserted
				// back at 0.
				pages.removeAt(0);
	            int aid = 0;
	            // список может быть пустым
	            if (newsView.getCurrentItem() != null) {
	            	aid = newsView.getCurrentItem().getId();
	            }
	            if (newsView.isSlideMode()) {
	            	newsView = new ListScreen();
	            } else {
	            	newsView = new SlideView();
	            }
	            pages.insert((Widget2) newsView, 0);
	            pages.selectAndRefresh(0);
	            
	            setContent(pages);
	            
	            //-> обновить отображение
	            newsView.showArticles(aid);
	            ScreenManager.getInstance().removeLayer(Constants.loadingIndicator);
	            setActive(true);
	            
	            //-> сохранить последнее состояние (слайды/список)
	            if (newsView instanceof SlideView) {
	            	PropertyStore.setInt("prop_lastView", 0);
	            } else {
	            	PropertyStore.setInt("prop_lastView", 1);
	            }
				Log.debug("SWITCH_VIEW");
	        }
	        // Text view: the reader gets the article, page 1 is selected, and the thread waits for
	        // cmdBack. cm then holds cmdBack, so the exit branch below is skipped.
	        if (cm == cmdText) {
	        	Article article = newsView.getCurrentItem();
	        	if (article != null) {
	        		Input.getInstance().setSoftkeys(
	        				null,
	        	        	createButton(Constants.IMG_SELECT, -1),
	        	        	createBlinkingButton(Constants.IMG_BACK, Constants.ICON_BACK).addCodeTarget(cmdBack, -777)
	        	        );
	        	        
	        			reader.setArticle(article);
			            pages.selectAndRefresh(1);
	        	        //-> ожидание событий
	        	        cm = EventWaiter.getInstance().waitFor(new Event[] { cmdBack });
						pages.selectAndRefresh(0);
	        		}
		        }
		        // Exit stores the current article id (0 if none) for the next launch, clears
		        // pending events and leaves initialize.
		        if (cm == cmdExit) {
		        	int curid = 0;
		        	if (newsView.getCurrentItem() != null) {
		        		curid = newsView.getCurrentItem().getId();
		        	}
		            PropertyStore.setInt("prop_lastAid", curid);
		            EventWaiter.getInstance().clear();
		            
				    Log.debug("EXIT");
		            // удалить компонент
		            reader = null;
		            return;
		        }
	    }
	}

	/**
	 * Регистрирует последовательности клавиш для журнала и для выхода.
	 */
	private static void registerKeySequences() {
		// Both sequences start with GAME_B. The longer one posts Log.consoleEvent to the log; the
		// shorter one (GAME_B then 0) posts cmdExit to EventWaiter, ending any wait whose list
		// includes cmdExit.
		ActionHandler2.getInstance().registerSequence(new int[] { Canvas.GAME_B, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM7 }, Log.consoleEvent, Log.getInstance());
		ActionHandler2.getInstance().registerSequence(new int[] { Canvas.GAME_B, Canvas.KEY_NUM0 }, cmdExit, EventWaiter.getInstance());
	}
	
	
	/**
	 * Отображает меню настроек.
	 */
	private void showSettingsMenu() {
		// Settings loop: showMenu returns the chosen index, or -1 for back. choice is reused as
		// the starting selection, so the menu reopens on the item just handled.
		Menu menu = new Menu(this);
		setSpinner(Constants.loadingIndicator);
		menu.setHighlight(Theme.selectionStyle);
		int choice = 0;
		while (true) {
			setContent(menu);
			choice = menu.showMenu(null,
					new String[] { "Новости", "Картинки", "Текст", "Сеть",
							"Очистка кэша", "Сброс настроек" },
					createButton(Constants.IMG_SELECT, Constants.ICON_CONFIRM),
					createBlinkingButton(Constants.IMG_BACK, Constants.ICON_BACK),
					choice);
			// -1 is the only way out of this loop; every other index shows a sub-screen and
			// returns to the menu.
			if (choice == -1) {
				return;
			} else if (choice == 0) {
				//-> меню для настройки новостных разделов
				ItemList menuItemList = new ItemList();
				menuItemList.layout().addSpacer(2, -1, 0);
				menuItemList.clear();
				menuItemList.layout().addSpacer(2, -1, 0);
				menuItemList.setAlignment(0x14);
				menuItemList.setVisible(true);
				menuItemList.fitToScreen();
				menuItemList.setHandlesSelect(false);
				menuItemList.setCyclic(true);
				// One character per section, default "1111". A short mask reads missing news,
				// economy and sport positions as off but a missing markets position as on; for
				// example "10" gives news on, economy off, sport off and markets on.
				String feedmask = PropertyStore.getString("prop_feedmask", "1111");
				boolean news = (feedmask.length() > 0) && (feedmask.charAt(0) == '1');
				boolean econ = (feedmask.length() >= 2) && (feedmask.charAt(1) == '1');
				boolean sport = (feedmask.length() >= 3) && (feedmask.charAt(2) == '1');
				boolean markets = (feedmask.length() < 4) || (feedmask.charAt(3) == '1');
				ScrollingText newsTitle = new ScrollingText("Разделы:");
				newsTitle.setColor(Theme.textColor);
				newsTitle.addLayout(new Margins(1, 1, 1, 4));
				newsTitle.setVisible(false);
				CheckBox cbNews = createCheckBox(news, "Новость дня");
				CheckBox cbEconomy = createCheckBox(econ, "Экономика");
				CheckBox cbSport = createCheckBox(sport, "Спорт");
				CheckBox cbMarkets = createCheckBox(markets, "Рынки");
				
				ScrollingText settingsTitle = new ScrollingText("Настройки:");
				settingsTitle.setColor(Theme.textColor);
				settingsTitle.addLayout(new Margins(1, 5, 1, 4));
				settingsTitle.setVisible(false);
				boolean info = PropertyStore.getBoolean("prop_nld", false);
				CheckBox cbInfo = createCheckBox(info, "Загружать краткое описание новостей");
				
				menuItemList.append(newsTitle);
				menuItemList.append(cbNews);
				menuItemList.append(cbEconomy);
				menuItemList.append(cbSport);
				menuItemList.append(cbMarkets);
				menuItemList.append(settingsTitle);
				menuItemList.append(cbInfo);
				
				setContent(menuItemList);
				Input.getInstance().setSoftkeys(null, null,
						createBlinkingButton(Constants.IMG_BACK, Constants.ICON_BACK).addCodeTarget(cmdBack, -777));
				EventWaiter.getInstance().waitFor(new Event[] { cmdBack });
				// The new mask is built in the same order as it was read. A change resets the
				// fetcher before saving, so the next update uses the new sections.
				String newFeedmask = (cbNews.checked ? "1" : "0")
					+ (cbEconomy.checked ? "1" : "0")
					+ (cbSport.checked ? "1" : "0")
					+ (cbMarkets.checked ? "1" : "0");
				if (!feedmask.equals(newFeedmask)) {
					FeedFetcher.reset();
					PropertyStore.setString("prop_feedmask", newFeedmask);
				}
				// Toggling short descriptions also resets the fetcher; turning them off clears the
				// desc cache.
				if (PropertyStore.getBoolean("prop_nld", false) != cbInfo.checked) {
					FeedFetcher.reset();
					PropertyStore.setBoolean("prop_nld", cbInfo.checked);
					if (!cbInfo.checked) {
						RecordCache.get("desc").clear();
					}
				}
				continue;
				
			} else if (choice == 1) {
				//-> меню для настройки картинок

				ItemList menuItemList = new ItemList();
				menuItemList.layout().addSpacer(2, -1, 0);
				menuItemList.clear();
				menuItemList.layout().addSpacer(2, -1, 0);
				menuItemList.setAlignment(0x14);
				menuItemList.setVisible(true);
				menuItemList.fitToScreen();
				menuItemList.setHandlesSelect(false);
				menuItemList.setCyclic(true);
				// Defaults: list images off, auto-loading on. Format and quality choices start
				// from the stored values.
				boolean showImages = PropertyStore.getBoolean("prop_siil", false);
				CheckBox cbShowImages = createCheckBox(showImages, "Показ картинок в режиме списка");
				boolean autoLoadImages = PropertyStore.getBoolean("prop_ali", true);
				CheckBox cbAutoLoadImages = createCheckBox(autoLoadImages, "Авто" + "загрузка картинок в режиме слайдов");
				Choice cmImageFormat = createChoice("Формат картинок:",
						PropertyStore.getString("prop_imgf", Constants.getDefaultImageFormat()),
						Constants.getImageFormats());
				// The stored quality index, default 2, picks the initial label from the quality
				// names array.
				Choice cmImageQuality = createChoice("Качество картинок:",
						Constants.getImageQualityNames()[PropertyStore.getInt("prop_iq", 2)],
						Constants.getImageQualityNames());
				menuItemList.append(cbShowImages);
				menuItemList.append(cbAutoLoadImages.getPrimary());
				menuItemList.append(cmImageFormat.getPrimary());
				menuItemList.append(cmImageQuality.getPrimary());
				setContent(menuItemList);
				Input.getInstance().setSoftkeys(null, null,
						createBlinkingButton(Constants.IMG_BACK, Constants.ICON_BACK).addCodeTarget(cmdBack, -777));
				EventWaiter.getInstance().waitFor(new Event[] { cmdBack });
				PropertyStore.setBoolean("prop_siil", cbShowImages.checked);
				PropertyStore.setBoolean("prop_ali", cbAutoLoadImages.checked);
				// The format is saved as the choice's string value, while the quality is saved as
				// its index.
				PropertyStore.setString("prop_imgf", cmImageFormat.toString());
				PropertyStore.setInt("prop_iq", cmImageQuality.getSelectedIndex());
				continue;
				
			} else if (choice == 2) {
				//-> меню для настройки размера шрифтов
				ItemList menuItemList = new ItemList();
				menuItemList.layout().addSpacer(2, -1, 0);
				menuItemList.clear();
				menuItemList.layout().addSpacer(2, -1, 0);
				menuItemList.setAlignment(0x14);
				menuItemList.setVisible(true);
				menuItemList.fitToScreen();
				menuItemList.setHandlesSelect(false);
				menuItemList.setCyclic(true);
				// Each stored font index, default 1, picks the initial label from the size names
				// array; the selected indexes are written back after back is pressed.
				Choice sizeOfSlideFont = createChoice("Шрифт в слайдах:",
						Constants.getFontSizeNames()[PropertyStore.getInt("prop_sfs", 1)],
						Constants.getFontSizeNames());
				Choice sizeOfListFont = createChoice("Шрифт в списках:",
						Constants.getFontSizeNames()[PropertyStore.getInt("prop_lfs", 1)],
						Constants.getFontSizeNames());
				Choice sizeOfTextFont = createChoice("Шрифт текста:",
						Constants.getFontSizeNames()[PropertyStore.getInt("prop_tfs", 1)],
						Constants.getFontSizeNames());
				CheckBox enableGzip = new CheckBox("Сжатие текста при загрузке",
						Constants.IMG_CHECKED, Constants.IMG_UNCHECKED);
				Decoration gzipDecoration = new Decoration(2, 2, 2, 2).setActiveImage(Constants.IMG_BAR_BACKGROUND, 9);
				gzipDecoration.focusColor = Theme.accentColor;
				gzipDecoration.focusBorderColor = Theme.darkColor;
				enableGzip.layout().addWidget(gzipDecoration);
				enableGzip.layout().setMargins(new Margins(5, 3, 5, 0));
				enableGzip.setVisible(true);
				// Gzip defaults to on; the checkbox is built inline, with the same look as
				// createCheckBox.
				enableGzip.setChecked(PropertyStore.getBoolean("rms_gzip", true));
				
				menuItemList.append(sizeOfSlideFont.getPrimary());
				menuItemList.append(sizeOfListFont);
				menuItemList.append(sizeOfTextFont);
				menuItemList.append(enableGzip);
				
				setContent(menuItemList);
				Input.getInstance().setSoftkeys(null, null,
						createBlinkingButton(Constants.IMG_BACK, Constants.ICON_BACK).addCodeTarget(cmdBack, -777));
				EventWaiter.getInstance().waitFor(new Event[] { cmdBack });
				PropertyStore.setInt("prop_sfs",
						sizeOfSlideFont.getSelectedIndex());
				PropertyStore.setInt("prop_lfs",
						sizeOfListFont.getSelectedIndex());
				PropertyStore.setInt("prop_tfs",
						sizeOfTextFont.getSelectedIndex());
				PropertyStore.setBoolean("rms_gzip", enableGzip.checked);
				// The reader re-applies the text size only after the new values are stored.
				reader.applyTextSize();
				continue;
				
			} else if (choice == 3) {
				// трафик
				showTrafficStats();
				continue;
				
			} else if (choice == 4) {
				Log.debug("CLEAR_CACHE");
				// Status screen while the cache is cleared; the previous content is restored
				// afterwards.
				Widget2 oldContent = getContent();
				showStatus("Очистка кэша...");
				setBusy(true);
				// Clears the article feed cache and the imgb image cache; the imgm cache is left
				// as it is.
				ArticleFeed.getInstance().clearCache();
				RecordCache.get("imgb").clear();
				
				setBusy(false);
				setContent(oldContent);
				Log.debug("CLEAR_CACHE OK");
				continue;
				
			} else if (choice == 5) {
				Log.debug("RESET");
				Widget2 oldContent = getContent();
				showStatus("Сброс настроек...");
				setBusy(true);
				// Resets every cache, then falls through to the next loop pass, which shows the
				// menu again.
				resetAllSettings();
				setBusy(false);
				setContent(oldContent);
				Log.debug("RESET OK");
			}
		}
	}
	
	/**
	 * Shows the article, checks video support, opens the video stream, asks for confirmation with
	 * the size, then plays it on a separate thread. Keys post events that this thread handles
	 * until playback ends, fails or is exited.
	 */
	private void playVideo(Article article) {
		ArticleDetail view = new ArticleDetail();
		setContent(view);
		view.setArticle(article);
		//-> позволяет показать окно с текстом ошибки
		Game.getInstance().skipFrame();
		
		if (!VideoPlayer.isVideoSupported()) {
			view.setMessage("Видео не поддерживается вашим телефоном.");
			waitForDismiss();
			return;
		}
		StreamLoader loader = new StreamLoader("http://mobile.newsportal.example/video/" + article.id + ".0.0.vsf");
		InputStream stream;
		try {
			// открытие потока по протоколу адреса
			if (loader.opened) {
				// A loader can be opened once; the flag is set right after this check.
				throw new IllegalStateException("Allow only one access to resource");
			}
			loader.opened = true;
			if (loader.url.startsWith("local://")) {
				String path = loader.url.substring("local://".length());
				loader.stream = loader.getClass().getResourceAsStream(path);
			} else if (loader.url.startsWith("http://")) {
				loader.stream = loader.open(loader.url);
			} else {
				if (!loader.url.startsWith("file://")) {
					throw new IllegalArgumentException("Protocol not supported");
				}
				String path = loader.url;
				// FileConnection is an optional API; a missing version property means the device
				// lacks it.
				if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
					throw new IOException("FileConnection not supported");
				}
				// Opened read-only; a missing path or a directory is reported as not found.
				FileConnection connection = (FileConnection) Connector.open(path, Connector.READ);
				if (!connection.exists() || connection.isDirectory()) {
					throw new IOException("File not found");
				}
				loader.contentLength = connection.fileSize();
				loader.stream = connection.openInputStream();
			}
			stream = loader.stream;
		} catch (IOException e1) {
			view.setMessage("Ошибка: Видео-ресурс не найден.");
			waitForDismiss();
			return;
		}
		// loader.contentLength is formatted with formatSize; declining closes the loader and
		// returns.
		view.setMessage("Общий размер видео " + formatSize(loader.contentLength) + ". Начать просмотр?");
		if (!confirmDialog()) {
			// если не нужно – принудительно выйти
			loader.close();
			return;
		}
		view.reset();

		Game.getInstance().skipFrame();
		// The title strip is the player viewport given to setup, and the area below it is the
		// repaint region.
		int titleYpos = view.top + ArticleDetail.getTitleHeight();
		Rect viewport = new Rect(
				0, view.top,
				DrawUtil.getScreenWidth(), ArticleDetail.getTitleHeight());
		Rect renderingViewport = new Rect(
				0, titleYpos,
				DrawUtil.getScreenWidth(), DrawUtil.getScreenHeight() - titleYpos);
		
		VideoListener videoListener = new VideoListener();
		VideoPlayer videoPlayer = new VideoPlayer();
		// The player reads the stream on its own thread and reports through VideoPlayer state
		// events.
		videoPlayer.setup(stream, ScreenManager.getInstance(), videoListener, viewport);
		new Thread(videoPlayer).start();
		
		//-> обработка событий KeyUtil
		Event cmExit = new Event();
		Event cmPause = new Event();
		Event cmFullScreen = new Event();
		//-> настройка КН
		Input.getInstance().setSoftkeys(
			videoListener.addKeysTarget(cmFullScreen, new int[] { -666, Canvas.RIGHT, }),
			createButton(Constants.IMG_SELECT, -1).addCodeTarget(cmPause, Canvas.FIRE),
			createBlinkingButton(Constants.IMG_CANCEL, Constants.ICON_CANCEL).addCodeTarget(cmExit, -777)
		);
      
		// The game is paused and repaints are limited to the area below the title while video
		// plays.
		Game.getInstance().requestPause();
		ScreenManager.getInstance().setRepaintRegion(renderingViewport);
		Event cm;
		// Waits until done; exit stops the player, error or out-of-memory breaks, and pause or
		// fullscreen toggle the player and keep waiting.
		while ((cm = EventWaiter.getInstance().waitFor(new Event[] { VideoPlayer.doneState, VideoPlayer.errorState, VideoPlayer.outOfMemoryState, cmPause, cmExit, cmFullScreen })) != VideoPlayer.doneState) {
			if (cm == cmExit) {
				videoPlayer.stop();
				break;
			}
			if (cm == cmFullScreen) {
				videoPlayer.toggleFullScreen();
			}
			if (cm == cmPause) {
				videoPlayer.togglePause();
			}
			if (cm == VideoPlayer.errorState || cm == VideoPlayer.outOfMemoryState) {
				break;
			}
		}
		
		// сначала принудительно закрыть
		loader.close();
		
		// The screen is unblanked, the repaint limit cleared and the game resumed before any error
		// is shown.
		ScreenManager.getInstance().setBlank(false);
		ScreenManager.getInstance().clearRepaintRegion();
		Game.getInstance().resume();
		// Only the error and out-of-memory outcomes show a message and wait for dismissal.
		if (cm == VideoPlayer.errorState) {
			view.setMessage("Ошибка: " + videoPlayer.getErrorMessage());
			waitForDismiss();
			return;
		}
		if (cm == VideoPlayer.outOfMemoryState) {
			view.setMessage("Ошибка: недостаточно памяти для показа видео");
			waitForDismiss();
		}
	}

	/**
	 * Formats a byte count. Under 1024 it is printed in bytes; up to 1024000 it is divided by 1024
	 * in fixed point and printed with precision 2 plus " Kb". Above that the divisor is 1024000,
	 * so 1048576 bytes reads as about 1.02 Mb. Negative values fall into the byte branch.
	 */
	private static String formatSize(long size) {
		if (size == 0) {
			return "0";
		} else if (size < 1024) {
			return size + " байт";
		} else if (size >= 1024 && size < 1024000) {
			return FixedMath2.toDecimalString(FixedMath2.divide(FixedMath2.toFixed(size), FixedMath2.toFixed(1024L)), 2) + " Kb";
		} else {
			return FixedMath2.toDecimalString(FixedMath2.divide(FixedMath2.toFixed(size), FixedMath2.toFixed(1024000L)), 2) + " Mb";
		}
	}
	
	/**
	 * Builds a checked/unchecked image checkbox with the shared focus decoration and margins,
	 * preset to value.
	 */
	private static CheckBox createCheckBox(boolean value, String text) {
		CheckBox cb = new CheckBox(text, Constants.IMG_CHECKED, Constants.IMG_UNCHECKED);
		Decoration decoration = new Decoration(2, 2, 2, 2).setActiveImage(Constants.IMG_BAR_BACKGROUND, 9);
		decoration.focusColor = Theme.accentColor;
		decoration.focusBorderColor = Theme.darkColor;
		cb.addWidget(decoration);
		cb.layout().setMargins(new Margins(5, 3, 5, 0));
		cb.setVisible(true);
		cb.setChecked(value);
		return cb;
	}
	
	/**
	 * Показ экрана с информацией о трафике и GPRS-сессии.
	 */
	private void showTrafficStats() {
		// Traffic screen: GPRS session checkbox, total traffic, this session's traffic and a reset
		// button.
		ItemList2 container = new ItemList2();
		container.layout().addSpacer(2, -1, 0);
		container.addWidget(new ScrollAnimation(container.verticalBounds, 2));
		container.layout().addSpacer(2, -1, 0);
		
		ScrollingText trafTitle = new ScrollingText("Трафик:");
		trafTitle.setColor(Theme.textColor);
		trafTitle.addLayout(new Margins(1, 4, 1, 4));
		trafTitle.setVisible(false);
		// Both totals come from rms_traf; the session figure subtracts the value captured at
		// startup.
		String strTraffic = formatSize(PropertyStore.getInt("rms_traf", 0));
		int sessionTraffic = PropertyStore.getInt("rms_traf", 0)
			- Constants.sessionTrafficStart;
		String strSession = formatSize(sessionTraffic);
		ScrollingText lbAllTraffic = new ScrollingText("Всего скачено: " + strTraffic);
		lbAllTraffic.setFont(TextRenderer.getDefault());
		lbAllTraffic.setVisible(false);
		lbAllTraffic.addLayout(new Margins(10, 0, 0, 0));
		ScrollingText lbSessionTraffic = new ScrollingText("За этот сеанс: " + strSession);
		lbSessionTraffic.setFont(TextRenderer.getDefault());
		lbSessionTraffic.setVisible(false);
		lbSessionTraffic.addLayout(new Margins(10, 0, 0, 0));
		Event cmReset = new Event();
		ScrollingText bReset = new ScrollingText("Сброс");
		bReset.setColor(0xffffff);
		Decoration resetDecoration = new Decoration(2, 2, 2, 2).setActiveImage(Constants.IMG_BUTTON_BACKGROUND, 9);
		resetDecoration.focusColor = 0x8e97a0;
		resetDecoration.focusBorderColor = Theme.darkColor;
		resetDecoration = resetDecoration.setIconWithAlignment(Constants.IMG_BAR_BACKGROUND, 9);
		resetDecoration.color = Theme.accentColor;
		resetDecoration.borderColor = Theme.darkColor;
		bReset.addWidget(resetDecoration);
		bReset.setVisible(true);
		bReset.addCodeTarget(cmReset, Canvas.FIRE);
		bReset.addLayout(new Margins(10, 3, 5, 0));
		
		ScrollingText gprsTitle = new ScrollingText("GPRS-сессия:");
		gprsTitle.setColor(Theme.textColor);
		gprsTitle.addLayout(new Margins(1, 1, 1, 2));
		gprsTitle.setVisible(false);
		
		// Defaults to true, matching the default the update branch uses before restarting
		// UpdateChecker.
		CheckBox cbGprsSession = createCheckBox(
				PropertyStore.getBoolean("prop_gprs", true),
				"Сохранять GPRS-сессиию");
		
		container.addItem(gprsTitle);
		container.addItem(cbGprsSession);
		container.addItem(trafTitle);
		container.addItem(lbAllTraffic);
		container.addItem(lbSessionTraffic);
		container.addItem(bReset);
		
		setContent(container);
		
		// Softkeys are set again on each pass; reset keeps the screen open and updates both
		// labels.
		while (true) {
			Input.getInstance().setSoftkeys(
					null,
					null,
		        	createBlinkingButton(Constants.IMG_BACK, Constants.ICON_BACK).addCodeTarget(cmdBack, -777)
		        );
		        
			// -> события от KeyUtil
			Event keyCm = EventWaiter.getInstance().waitFor(new Event[] { cmdBack, cmReset });

			// matches is used here, while the other loops compare events by identity.
			if (keyCm.matches(cmdBack)) {
				// The new GPRS flag is saved only when it changed. If the stored flag is now off,
				// the background checker is stopped.
				if (PropertyStore.getBoolean("prop_gprs", true) != cbGprsSession.checked) {
					PropertyStore.setBoolean("prop_gprs", cbGprsSession.checked);
				}
				if (!PropertyStore.getBoolean("prop_gprs", true)) {
					// если сохранение сессии выключено - закрыть её
					UpdateChecker.stop();
				}
				return;
			} else if (keyCm.matches(cmReset)) {
				// Zeroing both the counter and the start value makes both labels read "0".
				PropertyStore.setInt("rms_traf", 0);
				Constants.sessionTrafficStart = 0;
				strTraffic = formatSize(PropertyStore.getInt("rms_traf", 0));
				sessionTraffic = PropertyStore.getInt("rms_traf", 0)
					- Constants.sessionTrafficStart;
				strSession = formatSize(sessionTraffic);
				lbAllTraffic.setText("Всего скачено: " + strTraffic);
				lbSessionTraffic.setText("За этот сеанс: " + strSession);
			}
		}
	}

	/**
	 * Builds a drop-down choice starting at defaultValue, or values[0] when it is null. A square
	 * arrow sized to the choice height is anchored at position 2, and the label at position 1.
	 */
	private static Choice createChoice(String label, String defaultValue,
			String[] values) {
		Choice cm = new Choice(defaultValue != null ? defaultValue : values[0]);
		
		Widget2 arrowContainer = new FrameImage().asFrame(Theme.choiceArrowImage);
		arrowContainer.setAlignment(48);
		arrowContainer.setHeight(cm.getPrimary().getHeight());
		arrowContainer.setWidth(cm.getPrimary().getHeight());
		cm.addLayout(new AnchoredWidget(arrowContainer.getPrimary(), 2));
		
		Decoration decoration = new Decoration(2, 2, 2, 2).setActiveImage(Constants.IMG_BUTTON_BACKGROUND, 9);
		decoration.focusColor = 0x8e97a0;
		decoration.focusBorderColor = Theme.darkColor;
		decoration = decoration.setIconWithAlignment(Constants.IMG_BAR_BACKGROUND, 9);
		decoration.color = Theme.accentColor;
		decoration.borderColor = Theme.darkColor;
		cm.addWidget(decoration);
		// FIRE while focused posts Choice.openEvent, which opens the popup list.
		cm.addFocusCodeTarget(Choice.openEvent, cm, Canvas.FIRE);
		cm.popupList.setHighlight(Theme.selectionStyle);
		cm.setValues(values);
		cm.addLayout(new AnchoredWidget(new ScrollingText(label).addLayout(new Margins(0, 2,
				0, 2)), 1));
		
		cm.addLayout(new Margins(5, 1, 5, 0));
		
		return cm;
	}

	/**
	 * Показывает сообщение и блокирует текущий поток до нажатия
	 * функциональной клавиши. Используется при отображении ошибок.
	 */
	private void showMessage(String msg) {
		// Both softkeys post the same event, so either one dismisses the message; the previous
		// content is then restored.
		setBusy(false);
		Widget2 oldContent = getContent();
		showStatus(msg);
		Event cm = new Event();
		Input.getInstance().setSoftkeys(null,
				createButton(Constants.IMG_SELECT, -1).addCodeTarget(cm, Canvas.FIRE),
	        	createButton(Constants.IMG_CANCEL, -1).addCodeTarget(cm, -777));
		EventWaiter.getInstance().waitFor(new Event[] { cm });
		setContent(oldContent);
	}
	
	
	/**
	 * Проверяет наличие новой версии приложения на сайте.
	 * 
	 * @return true, если пользователь согласился обновить приложение
	 */
	private boolean checkNewVersion() {
		// Fetches the latest version string. If one is returned, the user is asked to upgrade;
		// accepting sets pendingUrl and returns true.
		Log.debug("NEW VER ...");
		
    	setBusy(true);
    	
	    //-> обновить KeyUtil и разрешить прерываемые события
		EventWaiter.getInstance().clear();
	
		Input.getInstance().setSoftkeys(null, null,
       		createBlinkingButton(Constants.IMG_CANCEL, Constants.ICON_CANCEL).addCodeTarget(HttpRequest.abortState, -777));
		
		String CHECK_URL = "http://mobile.newsportal.example/unsigned/newsapp.jad";
		String UPGRADE_URL = "http://mobile.newsportal.example/newsapp.jad";
	
		String currentVersion = Main.getInstance().getAppProperty("MIDlet-Version");
		String newVersion;
		
		try {
			// A FeedException leaves versionChecked false and returns false, so the check can run
			// again later.
			newVersion = Version.fetchVersion(CHECK_URL, DrawUtil.midlet);
		} catch (FeedException e1) {
			// просто молча игнорируем, пусть все работает
			return false;
		}
		versionChecked = true;
		if (newVersion != null) {
			// сообщить пользователю, что версия устарела
			String message = "Доступна новая версия приложения (" + newVersion
				+ "). Текущая версия " + currentVersion
				+ "." + '\n' + "Обновить сейчас?";
			Widget2 oldContent = getContent();
			showStatus(message);
			boolean confirm = confirmDialog();
			setContent(oldContent);
			// Declining clears prop_jlmd in PropertyStore and removes it from the prop cache if it
			// is present.
			if (confirm) {
				pendingUrl = UPGRADE_URL;
				return true;
			} else {
				PropertyStore.setString("prop_jlmd", null);
				if (RecordCache.get("prop").contains("prop_jlmd")) {
					RecordCache.get("prop").remove("prop_jlmd");
				}
			}
			return false;
		} else {
			// продолжаем обновление
			return false;
		}
	}
	
	
	/**
	 * Диалог подтверждения с кнопками ДА (первая) и НЕТ (вторая).<br>
	 * Используется при обновлении приложения и перед просмотром видео.
	 * 
	 * @return true - если нужно <b>выполнить</b> действие, иначе false
	 */
	private boolean confirmDialog() {
		// Left and FIRE both post cmYes, the right softkey posts cmNo. The screen is made active
		// before waiting.
		Event cmYes = new Event();
		Event cmNo = new Event();
		Input.getInstance().setSoftkeys(
			createButton(Constants.IMG_YES, -1).addCodeTarget(cmYes, -666),
			createButton(Constants.IMG_SELECT, -1).addCodeTarget(cmYes, Canvas.FIRE),
			createButton(Constants.IMG_NO, -1).addCodeTarget(cmNo, -777)
		);
      
		//-> ожидание доп. для данной функции событий KeyUtil
		setBusy(false);
		Event cm = EventWaiter.getInstance().waitFor(new Event[] { cmYes, cmNo });
		if (cm == cmYes) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Ожидает нажатия правой функциональной клавиши после отображения ошибки.
	 */
	private void waitForDismiss() {
		// Only the right softkey is bound; the thread blocks until it is pressed.
		Event cm = new Event();
		Input.getInstance().setSoftkeys(null, null,
			createBlinkingButton(Constants.IMG_CANCEL, Constants.ICON_CANCEL).addCodeTarget(cm, -777));
		EventWaiter.getInstance().waitFor(new Event[] { cm });
	}
	
	/**
	 * Показывает текстовое сообщение вместо текущего содержимого.
	 */
	private void showStatus(String msg) {
		// Replaces the content with centered white scrolling text; skipFrame lets it draw before
		// the caller continues.
		ScrollingText scrollingText = new ScrollingText();
		scrollingText.setAlignment(0x30);
		scrollingText.setText(msg);
		scrollingText.setColor(0xffffff);
		setContent(scrollingText);
		Game.getInstance().skipFrame();
	}
	
	/**
	 * Not counted: one setBusy(false) undoes any number of setBusy(true) calls. true deactivates
	 * the screen and centers the spinner layer; false reverses both.
	 */
	public final void setBusy(boolean busy) {
		if (busy) {
			setActive(false);
			Constants.loadingIndicator.setPosition(DrawUtil
					.getScreenWidth() >> 1, DrawUtil
					.getScreenHeight() >> 1);
			ScreenManager.getInstance().addLayer(Constants.loadingIndicator);
		} else {
			setActive(true);
			ScreenManager.getInstance().removeLayer(Constants.loadingIndicator);
		}
	}
	
	/**
	 * Задает необходимые начальные настройки.
	 */
	private void upgradeSettings() {
		{
			// The uid from the old store is read, and that store deleted, on every start, before
			// any version bookkeeping.
			Widget2 oldContent = getContent();
			showStatus("Инициализация...");
			setBusy(true);
			String readUid = readUid();
			if (readUid != null) {
				DeviceInfo.setUid(readUid);
			}
			setBusy(false);
			setContent(oldContent);
		}
		String strversionTmp = Main.getInstance()
				.getAppProperty("MIDlet-Version");
		// Without a MIDlet-Version property, no upgrade steps run and no version is stored.
		if (strversionTmp == null) {
			return;
		}
		final String version = strversionTmp.trim();
		String lastVersion = PropertyStore.getString("prop_lastVer", null);
		// On a first run every cache is reset and the stored version is treated as the current
		// one, so the comparisons below find them equal and skip all steps.
		if (lastVersion == null) {
			// первый запуск
			resetAllSettings();
			lastVersion = version;
		}
		
		Log.debug("lastVersion = " + lastVersion);
		Log.debug("uid = " + DeviceInfo.getUid());
		
		// Each step runs when the stored version is at or below its threshold; for example, a
		// stored 0.40 and current 0.47 skip the first step and run the second and third.
		if (Version.compare(lastVersion, version) < 0) {
			if (Version.compare(lastVersion, "0.38") <= 0) {
				Log.debug("UPDATE to ver 0.39");
				Widget2 oldContent = getContent();
				showStatus("Инициализация версии v0.39...");
				setBusy(true);
				resetAllSettings();
				setBusy(false);
				setContent(oldContent);
			}
			if (Version.compare(lastVersion, "0.42") <= 0) {
				Log.debug("UPDATE to ver 0.43");
				Widget2 oldContent = getContent();
				showStatus("Инициализация версии v0.43...");
				ArticleFeed.getInstance().clearCache();
				setBusy(false);
				setContent(oldContent);
			}
			if (Version.compare(lastVersion, "0.46") <= 0) {
				Log.debug("UPDATE to ver 0.47");
				Widget2 oldContent = getContent();
				showStatus("Инициализация версии v0.47...");
				setBusy(true);
				setBusy(false);
				setContent(oldContent);
			}
		}

		// Storing the current version makes the next start skip these steps.
		PropertyStore.setString("prop_lastVer", version);
	}
	
	/**
	 * Для прочтения свойства 'unique ID' из RecordStore 'diafon'.<br>
	 * После чтения соответствующий RecordStore удаляется.
	 * 
	 * @return Действительное значение 'unique ID' или null, в случае ошибок
	 *         доступа к записи
	 */
	private static String readUid() {
		// Record 1 holds an unsigned-short count followed by that many pairs of UTF key and int
		// record id. The record named by "uid.txt" is decoded as UTF-8. Any failure returns null,
		// and the store is deleted in finally either way.
		String res = null;
		String recordStoreName = "diafon";
		RecordStore store = null;
		Hashtable recordIds = new Hashtable();
		try {
			store = RecordStore.openRecordStore(recordStoreName, false);
			if (store == null) {
				throw new RecordStoreNotFoundException("");
			}
			if (store.getNumRecords() == 0) {
				// хранилище пустое
				throw new Exception();
			}
			// read
			recordIds = new Hashtable();
			DataInputStream dis = new RecordInputStream(store.getRecord(1));
			int count = dis.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				String key = dis.readUTF();
				int recordId = dis.readInt();
				recordIds.put(key, new Integer(recordId));
			}
			dis.close();
			
			// read properties
			Object recordNumber = recordIds.get("uid.txt");
			if (recordNumber == null) {
				throw new Exception();
			}
			byte[] data = store.getRecord((Integer) recordNumber);
			res = new String(data, "UTF-8");
		} catch (RecordStoreException e) {
			res = null;
		} catch (Exception e) {
			res = null;
		} catch (Error e) {
			res = null;
		} finally {
			if (store != null) {
				try { store.closeRecordStore(); } catch (Exception e2) { }
			}
			try { RecordStore.deleteRecordStore(recordStoreName); } catch (RecordStoreException e2) { }
		}
		return res;
	}
	
	/**
	 * Сброс настроек. Не сбрасывает uid.
	 */
	private static void resetAllSettings() {
		// Clears all six caches and the property cache; the uid is read first and set again
		// afterwards. The prop cache is closed at the end.
		String oldUid = DeviceInfo.getUid();
		Log.debug("resetAllSettings(), uid = " + oldUid);
		RecordCache.get("prop").clear();
		PropertyStore.clearCache();
		RecordCache.get("feed").clear();
		RecordCache.get("imgb").clear();
		RecordCache.get("imgm").clear();
		RecordCache.get("text").clear();
		RecordCache.get("desc").clear();
		DeviceInfo.setUid(oldUid);
		RecordCache.get("prop").close();
	}
}
