/*
 * Shows one news article in a scrolling list: a title, body and status line, or, for market
 * articles, four tabbed market views. setArticle only records the article and lays out a
 * placeholder. Parsing runs when the screen is next enabled: it reads the article's full text if
 * it has a body, and otherwise shows a cached description or fetches the text through ImageLoader,
 * which answers through the Store methods saveBytes, saveText or delete. While a request is
 * outstanding, the loading flag makes update animate a spinner and paintContent draw it.
 */
package deit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class NewsViewScreen extends ItemList2 implements Focusable, SelectionListener, Store {
	private AnimatedSprite spinner;
	/**
	 * Shared event that the details link sends on fire; offer matches it to re-request the full
	 * text.
	 */
	private static Event refreshKey = new Event();
	private Article article = null;
	/**
	 * Set when a new article is assigned; the next enable runs parseArticle and clears it.
	 */
	private boolean articleChanged = false;
	private ScrollingText titleLabel = new ScrollingText();
	private ScrollingText bodyLabel = new ScrollingText();
	private ScrollingText statusLabel = new ScrollingText();
	private ScrollingText detailsLabel = new ScrollingText("Подробности...");
	/**
	 * True while an ImageLoader request for this screen is outstanding; it drives the spinner and
	 * every Store callback clears it.
	 */
	private boolean loading = false;
	private ItemList tabs;
	private AnchoredWidget tabBar;
	/**
	 * Four market views indexed like the tabs; null unless the current article was parsed as
	 * market data.
	 */
	private Owner[] markets = null;

	public NewsViewScreen() {
		ScrollAnimation panel = new ScrollAnimation(this.verticalBounds, 2);
		panel.alwaysShow = true;
		this.addWidget(panel);
		this.tabs = new ItemList(1);
		this.tabs.append(this.createTab("Индексы"));
		this.tabs.append(this.createTab("ММВБ"));
		this.tabs.append(this.createTab("РТС"));
		this.tabs.append(this.createTab("Forex"));
		this.tabs.setAnimateHighlight(false);
		this.tabs.setHighlightWhenDisabled(true);
		this.tabs.setItemWidth(DrawUtil.getScreenWidth());
		// Cyclic, with this screen as listener, so each tab change calls onSelect.
		this.tabs.setCyclic(true);
		this.tabs.setListener((SelectionListener)this);
		this.tabs.addWidget(new AnchoredWidget(createHiddenTab("<"), 8));
		this.tabs.addWidget(new AnchoredWidget(createHiddenTab(">"), 2));
		this.tabs.addWidget(new Decoration(1, 1, 1, 0));
		// The tab bar is built here but enters the layout only when market data is parsed.
		this.tabBar = new AnchoredWidget(this.tabs.getPrimary(), 1);
		this.setFillColor(14212579);
		this.spinner = new AnimatedSprite(Constants.DEFAULT_SPRITE);
		this.spinner.looping = true;
		this.spinner.setSequence(0);
		this.spinner.setPosition(20, 20);
		this.statusLabel.setColor(0);
		this.statusLabel.addWidget(new Widget(5, 0, 3, 0));
		this.statusLabel.setVisible(false);
		this.statusLabel.setProperty(Widget2.KEY_WRAP_X, new Boolean(true));
		this.titleLabel.setColor(0);
		this.titleLabel.addWidget(new Widget(5, 5, 3, 3));
		this.titleLabel.setFont(new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)));
		this.titleLabel.setVisible(false);
		this.titleLabel.setProperty(Widget2.KEY_WRAP_X, new Boolean(true));
		this.titleLabel.setAlignment(16);
		this.bodyLabel.setColor(3158064);
		this.bodyLabel.setProperty(Widget2.KEY_ALIGNMENT, new Alignment(2));
		this.bodyLabel.addWidget(new Widget(5, 2, 3, 8));
		this.bodyLabel.setFont(TextRenderer.getDefault());
		this.bodyLabel.setVisible(false);
		this.detailsLabel.setFont(new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL)));
		Decoration detailsFrame = new Decoration(3, 2, 3, 2);
		detailsFrame.borderColor = 12237498;
		detailsFrame.shadowColor = 4342338;
		detailsFrame.fillColor = 14212579;
		this.detailsLabel.addWidget(detailsFrame);
		this.detailsLabel.setAlignment(2);
		this.detailsLabel.setColor(255);
		this.detailsLabel.addWidget(new Widget(5, 5, 3, 5));
		this.detailsLabel.setVisible(true);
		// Fire on the focused details link sends refreshKey to this screen's offer.
		this.detailsLabel.addFocusCodeTarget(refreshKey, this, Canvas.FIRE);
		this.detailsLabel.setProperty(Widget2.KEY_ALIGNMENT, new Alignment(2));
		// Called last, after the field initializers have created the status label, so that label
		// gets its font from the stored text-size setting.
		this.applyTextSize();
	}

	/**
	 * Replaces the list content with the selected tab's market view; does nothing until markets
	 * exist.
	 */
	public final void onSelect() {
		if (this.markets != null) {
			this.clear();
			this.addItem(this.markets[this.tabs.getSelectedIndex()].getPrimary());
		}
	}

	private static Widget2 createTab(String title) {
		Widget2 tab = new ScrollingText(title);
		Decoration decoration = new HighlightCell(3, 1, 3, 2).setActiveImage(Constants.TAB_TEXT_STYLE, 9);
		decoration.borderColor = 9344928;
		decoration.shadowColor = 9278877;
		decoration = decoration.setIconWithAlignment(Constants.TAB_ICON, 9);
		decoration.focusBorderColor = 1713970;
		decoration.focusTextColor = Theme.foregroundColor;
		decoration.focusFillColor = 14606310;
		tab.addWidget(decoration);
		return tab.getPrimary();
	}

	/**
	 * Same styling as createTab, but the tab starts invisible.
	 */
	private static Widget2 createHiddenTab(String title) {
		Widget2 tab = new ScrollingText(title);
		Decoration decoration = new HighlightCell(3, 1, 3, 2).setActiveImage(Constants.TAB_TEXT_STYLE, 9);
		decoration.borderColor = 9344928;
		decoration.shadowColor = 9278877;
		decoration = decoration.setIconWithAlignment(Constants.TAB_ICON, 9);
		decoration.focusBorderColor = 1713970;
		decoration.focusTextColor = Theme.foregroundColor;
		decoration.focusFillColor = 14606310;
		tab.addWidget(decoration);
		tab.setVisible(false);
		return tab.getPrimary();
	}

	/** Lets the trigger fire on the keys the text does not use. */
	public final void setTrigger(KeyTrigger trigger) {
		this.layout().addWidget(trigger);
	}

	/**
	 * Reads the stored text size (key prop_tfs, default 1), scales it through Constants.scaleFont
	 * and applies it to the status label only.
	 */
	public final void applyTextSize() {
		if (this.statusLabel != null) {
			int size = Constants.scaleFont(PropertyStore.getInt("prop_tfs", 1));
			this.statusLabel.setFont(new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size)));
		}
	}

	/**
	 * Assigning the same article again does nothing. A pending fetch for the old article is
	 * cancelled, the placeholder is shown, and parsing waits for onEnabledChanged.
	 */
	public final void setArticle(Article article) {
		if (this.article != article) {
			if (this.loading) {
				ImageLoader.getInstance().cancel(this);
				this.loading = false;
			}

			this.article = article;
			this.articleChanged = true;
			this.showArticle();
		}
	}

	/**
	 * Also drops the tab bar and market views, so a later onSelect does nothing.
	 */
	public final void clearArticle() {
		this.article = null;
		this.clear();
		this.layout().remove(this.tabBar);
		this.markets = null;
	}

	/**
	 * Rebuilds the list: a nonzero id gets title, body and the loading status line, with any tab
	 * bar and markets removed; id 0 gets only the loading status line.
	 */
	private void showArticle() {
		if (this.article.id != 0) {
			this.markets = null;
			this.clear();
			this.layout().remove(this.tabBar);
			this.titleLabel.setText(this.article.title);
			this.addItem(this.titleLabel.getPrimary());
			this.bodyLabel.setText(this.article.body);
			this.addItem(this.bodyLabel.getPrimary());
			this.statusLabel.setText("Загрузка...");
			this.addItem(this.statusLabel.getPrimary());
		} else {
			this.clear();
			this.statusLabel.setText("Загрузка...");
			this.addItem(this.statusLabel.getPrimary());
		}
	}

	/**
	 * Fills in the article after the placeholder from showArticle. Failures in memory or parsing
	 * become status messages instead of propagating.
	 */
	private void parseArticle() {
		if (this.article.hasBody()) {
			String text;
			try {
				text = this.article.readFullText();
			} catch (OutOfMemoryError e) {
				this.statusLabel.setText("Текст новости слишком длинный, на вашем телефоне не достаточно памяти для его отображения.");
				return;
			}

			Node node;
			try {
				node = new Node(text);
			} catch (ParseException e) {
				this.statusLabel.setText("Ошибка анализа данных. " + text);
				return;
			}

			String s;
			// If there is neither a text field nor a market child, the status line keeps its
			// loading text.
			if ((s = node.getString("text", null)) == null) {
				Node market;
				if ((market = node.getChild("market")) != null) {
					try {
						// Indices 0 to 3 match the four tabs built in the constructor, so onSelect
						// can index by the tab selection.
						this.markets = new Owner[]{this.article.parseOwner(market, 0), this.article.parseOwner(market, 1), this.article.parseOwner(market, 2), this.article.parseOwner(market, 3)};
						this.addWidget(this.tabBar);
						this.onSelect();
					} catch (ParseException e) {
						this.statusLabel.setText("Ошибка анализа данных.");
					} catch (OutOfMemoryError e) {
						this.statusLabel.setText("Недостаточно памяти.");
					} catch (Throwable e) {
						this.statusLabel.setText("Неизвестная ошибка. " + e.getMessage());
					}
				}
			} else {
				this.statusLabel.setText(s);
			}
		} else {
			// a cached description is shown with a "details" button instead of loading the full text
			if (RecordCache.get("desc").contains(this.article.getDescKey())) {
				this.statusLabel.setText(this.article.readDescription());
				this.addItem(this.detailsLabel.getPrimary());
				return;
			}
			this.requestArticle();
		}

	}

	/**
	 * Consumes only refreshKey, which starts a fresh fetch; any other event returns false.
	 */
	public final boolean offer(Event event) {
		if (event.matches(refreshKey)) {
			this.requestArticle();
			return true;
		} else {
			return false;
		}
	}

	public final void paintContent(Graphics g) {
		super.paintContent(g);
		if (this.loading) {
			this.spinner.paint(g);
		}

	}

	public final void update() {
		super.update();
		if (this.loading) {
			this.spinner.execute();
		}

	}

	/**
	 * Does nothing without an article. A pending fetch is cancelled, the placeholder is redrawn
	 * and a new request goes out, compressed when the rms_gzip setting (default true) allows it.
	 */
	private void requestArticle() {
		if (this.article == null) return;
		if (this.loading) {
			ImageLoader.getInstance().cancel(this);
			this.loading = false;
		}

		this.showArticle();
		this.loading = true;
		ImageLoader.getInstance().request("http://mobile.news.example/text/" + this.article.id + ".txt", this, PropertyStore.getBoolean("rms_gzip", true));
	}

	/**
	 * On a successful fetch, the bytes are stored under the article's key in the text cache, with
	 * eviction allowed, and then parseArticle runs again.
	 */
	public final void saveBytes(byte[] bytes, String id) {
		if (this.article != null) {
			String key = this.article.getKey();
			RecordCache.get("text").saveWithEviction(key, bytes, true);
			this.parseArticle();
		}

		this.loading = false;
	}

	/**
	 * The fetch ended with a text message instead of data, and that message replaces the status
	 * line.
	 */
	public final void saveText(String text, String id) {
		this.statusLabel.setText(text);
		this.loading = false;
	}

	public final void delete(String id) {
		this.loading = false;
	}

	/**
	 * Runs the deferred parse once per new article, the first time the screen is enabled after
	 * setArticle.
	 */
	public final void onEnabledChanged(boolean enabled) {
		super.onEnabledChanged(enabled);
		if (enabled && this.articleChanged) {
			this.parseArticle();
			this.articleChanged = false;
		}

	}

	public final void onWidthChanged() {
		super.onWidthChanged();
		if (this.spinner != null) {
			// Halving centres the spinner, e.g. a visible width of 240 puts it at x 120.
			this.spinner.setPosition(this.horizontalBounds.visibleSize >> 1, this.verticalBounds.visibleSize >> 1);
		}

	}

	public final void onHeightChanged() {
		super.onHeightChanged();
		if (this.spinner != null) {
			this.spinner.setPosition(this.horizontalBounds.visibleSize >> 1, this.verticalBounds.visibleSize >> 1);
		}

	}

	public final InputListener getInputListener() {
		return this;
	}

	public final void keyPressed(InputEvent event, int keyCode) {
		super.keyPressed(event, keyCode);
		// After the normal list handling, UP or FIRE on an event this screen does not own posts
		// the back event.
		if (event.getOwner() != this) {
			if (KeyUtil.matches(keyCode, Canvas.UP) || KeyUtil.matches(keyCode, Canvas.FIRE)) {
				EventBus.getInstance().post(Constants.EVENT_BACK);
			}

		}
	}
}
