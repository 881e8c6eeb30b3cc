/*
 * Two-level article list in which the outer list holds one horizontally cycling list per category.
 * Each category list is built from the shared ArticleFeed items and has a framed label, arrow
 * frames, a scroll indicator and one item per article. showArticles rebuilds the whole list and
 * reselects an article by id, while the rebuilding flag makes paint and update skip.
 * getCurrentItem reads the chosen article back through the same two levels.
 */
package deit;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListScreen extends ItemList implements Screen {
    /**
     * Set while showArticles rebuilds the children; paint and update return early while it is
     * true.
     */
    private boolean rebuilding = false;

    public ListScreen() {
        super(1);

        setVisible(true);
        clearHighlight();

        setWidth(NewsController.getInstance().getWidth());
        NewsController.getInstance();
        setHeight(200);

        setWrapX(true);
        setWrapY(true);
        // The outer list does not cycle, while each category list built below does.
        setCyclic(false);

        setDragScrolls(false);
        setAnimateHighlight(false);
    }

    public final boolean isSlideMode() {
        return false;
    }

    public final synchronized void paint(Graphics g) {
        // Skipping during a rebuild keeps paint from walking the children while clear and append
        // change them; that frame is not drawn at all.
        if (rebuilding) {
            return;
        }

        // Black fill covers the whole area before super.paint draws the children.
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        super.paint(g);
    }

    public final synchronized void update() {
        if (rebuilding) {
            return;
        }

        super.update();
    }

    public final void showArticles(int localArticleID) {
        // The flag is set under the lock that paint and update hold, but the rebuild itself runs
        // outside it, so frames keep being skipped until the flag is cleared.
        synchronized(this) {
            rebuilding = true;
        }

        Vector catList1 = new Vector();
        Vector catList20 = new Vector();
        Vector catList3 = new Vector();
        Vector catList4 = new Vector();
        Vector catList5 = new Vector();

        Vector articles = ArticleFeed.getInstance().items;

        // Articles are bucketed by category number; any category other than 1, 3, 4, 5 and 20 is
        // left out.
        for (int i = 0, size = articles.size(); i < size; i++) {
            Article a = (Article) articles.elementAt(i);
            if (a.category == 1) {
                catList1.addElement(a);
            } else if (a.category == 4) {
                catList4.addElement(a);
            } else if (a.category == 3) {
                catList3.addElement(a);
            } else if (a.category == 5) {
                catList5.addElement(a);
            } else if (a.category == 20) {
                catList20.addElement(a);
            }
        }

        // Old category lists are dropped first. Categories are appended in the order 1, 5, 3, 4,
        // 20, and empty buckets are skipped, so createCategoryList never gets an empty list from
        // here.
        clear();
        if (catList1.size() != 0) {
            append(createCategoryList(catList1, Constants.CATEGORY_FIRST, Constants.FIRST_ICON));
        }
        if (catList5.size() != 0) {
            append(createCategoryList(catList5, Constants.CATEGORY_SECOND, Constants.SECOND_ICON));
        }
        if (catList3.size() != 0) {
            append(createCategoryList(catList3, Constants.CATEGORY_THIRD, Constants.THIRD_ICON));
        }
        if (catList4.size() != 0) {
            append(createCategoryList(catList4, Constants.CATEGORY_FOURTH, Constants.FOURTH_ICON));
        }
        if (catList20.size() != 0) {
            append(createCategoryList(catList20, Constants.CATEGORY_FIFTH, Constants.FIFTH_ICON));
        }

        // Runs only after every category list exists, since it searches them for the id.
        selectArticle(localArticleID);

        synchronized(this) {
            rebuilding = false;
        }
    }

    /**
     * Builds one category list with a label frame, arrow frames, an optional icon, a highlight
     * marker, a scroll indicator in the category colours and one ArticleItem per article. It
     * returns the primary widget, which the outer list appends.
     */
    private Widget2 createCategoryList(Vector articleList, int category, int icon) {
        if (articleList == null) {
            throw new IllegalArgumentException("ListScreen.createCatList(): articleList == null");
        }

        if (articleList.size() == 0) {
            throw new IllegalArgumentException("ListScreen.createCatList(): articleList.size() == 0");
        }

        ItemList catList = new ItemList();

        catList.setWrapX(true);
        catList.setCyclic(true);

        int backColor = 0xffe300;
        int markerColor = 0x7A7A7A;
        Widget2 lend = null, rend = null;

        // Colours and arrow frames are chosen per category; any other value keeps the yellow
        // default and gets no arrows.
        if (category == Constants.CATEGORY_FIRST) {
            backColor = 0xffe300;
            markerColor = 0x7A7A7A;
            lend = new FrameImage().asFrame(Constants.FIRST_LEFT_FRAME);
            rend = new FrameImage().asFrame(Constants.FIRST_RIGHT_FRAME);
        } else if (category == Constants.CATEGORY_SECOND) {
            backColor = 0x17397c;
            markerColor = 0x7A7A7A;
            lend = new FrameImage().asFrame(Constants.SECOND_LEFT_FRAME);
            rend = new FrameImage().asFrame(Constants.SECOND_RIGHT_FRAME);
        } else if (category == Constants.CATEGORY_THIRD) {
            backColor = 0x6cb442;
            markerColor = 0x7A7A7A;
            lend = new FrameImage().asFrame(Constants.THIRD_LEFT_FRAME);
            rend = new FrameImage().asFrame(Constants.THIRD_RIGHT_FRAME);
        } else if (category == Constants.CATEGORY_FOURTH) {
            backColor = 0x247ad0;
            markerColor = 0x7A7A7A;
            lend = new FrameImage().asFrame(Constants.FOURTH_LEFT_FRAME);
            rend = new FrameImage().asFrame(Constants.FOURTH_RIGHT_FRAME);
        } else if (category == Constants.CATEGORY_FIFTH) {
            backColor = 0x247ad0;
            markerColor = 0x7A7A7A;
            lend = new FrameImage().asFrame(Constants.FIFTH_LEFT_FRAME);
            rend = new FrameImage().asFrame(Constants.FIFTH_RIGHT_FRAME);
        }

        catList.addScrollIndicator(backColor, markerColor);

        // The category value itself is used as the label's frame id.
        Widget2 catLabel = new FrameImage().asFrame(category);

        // The icon is added only on screens wider than 240 pixels.
        if (DrawUtil.getScreenWidth() > 240) {
            catLabel.addWidget(new Decoration().setIcon(icon));
        }

        if (lend != null) {
            // The left arrow is registered as a focus target for ItemList.prevKey and the right
            // arrow for ItemList.nextKey, both aimed at this outer list.
            catLabel.addWidget(new AnchoredWidget(lend.addFocusTarget(ItemList.prevKey, this), 8));
        }

        if (rend != null) {
            catLabel.addWidget(new AnchoredWidget(rend.addFocusTarget(ItemList.nextKey, this), 2));
        }

        final int w = DrawUtil.getScreenWidth();

        catLabel.getPrimary().setWidth(w);
        catList.layout().addWidget(new AnchoredWidget(catLabel.getPrimary(), 1));

        Widget2 positionLabel = new Widget2();
        Decoration positionLabelStyle = new Decoration();

        positionLabelStyle.background = 0x43576c;
        // The highlight is a widget holding the CATEGORY_LABEL icon on a 0x43576c background, and
        // it is not shown while the list is disabled.
        catList.setHighlight(positionLabel.addWidget(positionLabelStyle.setIconWithAlignment(Constants.CATEGORY_LABEL, 5)));
        catList.setHighlightWhenDisabled(false);

        for (int i = 0, size = articleList.size(); i < size; i++) {
            Article article = (Article) articleList.elementAt(i);

            // The stored font size is read and scaled again for every article, defaulting to 1
            // before scaling.
            int fsize = Constants.scaleFont(PropertyStore.getInt("prop_lfs", 1));

            TextRenderer textRenderer = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fsize));

            ArticleItem articleItem = new ArticleItem();

            articleItem.setFont(textRenderer);
            articleItem.article = article;

            articleItem.setColor(0xffffff);
            articleItem.setAlignment(32);

            articleItem.setText(article.title);

            Decoration titleMargins = new Decoration();
            titleMargins.marginX = 2;
            titleMargins.marginY = 2;
            articleItem.layout().addWidget(titleMargins);

            // Thumbnails are added only for articles with images, and only when the stored flag
            // prop_siil is true (default false).
            if (article.imageCount > 0 && PropertyStore.getBoolean("prop_siil", false)) {
                articleItem.image = new ImageWidget();

                // Width is a quarter of the screen width capped at 240, and height keeps a 320:240
                // ratio. A 320-wide screen gives 60 by 45, and a 176-wide one gives 44 by 33.
                articleItem.image.setWidth(Math.min(DrawUtil.getScreenWidth(), 240) / 4);
                articleItem.image.setHeight(articleItem.image.getWidth() * 240 / 320);

                Decoration imageMargins = new Decoration();
                imageMargins.marginX = 3;
                articleItem.layout().addWidget(imageMargins);
                articleItem.layout().addWidget(new AnchoredWidget(articleItem.image, 8, 32));
            }

            articleItem.layout().addWidget(new Widget(4, 4, 4, 4));
            articleItem.layout().addWidget(new AnchoredWidget(new FrameImage().asFrame(Constants.ARROW_FRAME), 1));

            // FIRE on an item raises NewsController.cmdText.
            articleItem.addCodeTarget(NewsController.cmdText, Canvas.FIRE);

            catList.append(articleItem.getPrimary());
        }

        catList.setDragScrolls(false);

        Decoration listMargins = new Decoration();
        listMargins.marginY = 2;
        catList.layout().addWidget(listMargins);

        return catList.getPrimary();
    }

    /**
     * Walks from the selected category list to its selected item; null at any step yields null.
     */
    public final Article getCurrentItem() {
        if (getSelectedItem() == null) {
            return null;
        }

        ItemList catList = (ItemList) getSelectedItem().getBase();

        if (catList == null) {
            return null;
        }

        if (catList.getSelectedItem() == null) {
            return null;
        }

        ArticleItem item = (ArticleItem) catList.getSelectedItem().getBase();

        if (item == null) {
            return null;
        }

        return item.article;
    }

    private void selectArticle(int localArticleID) {
        for (int i = 0, size = size(); i < size; i++) {
            ItemList itemList = (ItemList) getItem(i).getBase();

            for (int j = 0, size1 = itemList.size(); j < size1; j++) {
                ArticleItem item = ((ArticleItem) itemList.getItem(j).getBase().getBase());
                if (item.article.id == localArticleID) {
                    // The inner list is selected before the outer one. The first matching id wins,
                    // and an unknown id leaves the selection as it was.
                    itemList.selectAndRefresh(j);
                    selectAndRefresh(i);
                    return;
                }
            }
        }
    }

    public final void removeArticles() {
        // Drops all category lists and asks the VM to collect them.
        clear();
        System.gc();
    }
}
