/*
 * Builds a tree of store nodes from JSON. parse fills one node from an object, resolves its
 * relative links through UrlResolver against a root URL, and then recurses into the "child" array
 * with itself as parent. Each child takes the parent's author, author URL, update time and root
 * URL as defaults, and uses the parent's id as its default category id. Recommended children are
 * chosen by matching the ids listed under "recommend". Preview and sticker values can hold several
 * links separated by '#', and the whole tree can be written back out with Gson.
 */
package com.store.module;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreOnlineBean implements Serializable {

	private static final long serialVersionUID = 1967042364617231879L;
	/**
	 * Indicates parse fail.
	 */
	public static final int TYPE_UNKNOWN = -1;
	/**
	 * Indicates this is the root node.
	 */
	public static final int TYPE_ROOT = 0;
	/**
	 * Indicates this is a function node.
	 */
	public static final int TYPE_FUNC = 1;
	/**
	 * Indicates this is category node.
	 */
	public static final int TYPE_CATEGORY = 2;
	/**
	 * Indicates this is leaf node.
	 */
	public static final int TYPE_ITEM = 3;
	/**
	 * Indicate it locked when appear in main page
	 */
	public static final int LOCK_PAGE_MAIN = 1;
	/**
	 * Indicate it locked only appear in detail page
	 */
	public static final int LOCK_PAGE_DETAIL = 2;

	/**
	 * Holds one of the TYPE_ constants; it is TYPE_UNKNOWN when "type" is absent or not a number.
	 */
	private int type;
	private String id;
	/**
	 * Defaults to the parent's id when "cId" is absent, and to "" when there is no parent.
	 */
	private String categoryId;
	private String name;
	private String pkgName;
	private String icon;
	/**
	 * Either a single resolved link or several resolved links joined by '#'.
	 */
	private String preview;
	private String banner;
	private String style;
	private String param;
	private String downurl;
	private String author;
	private String authorUrl;
	private String lastUpdate;
	private String size;
	private String rootUrl;
	private String jumpUrl;

	private boolean isBuy;
	private boolean isLockMain;
	private boolean isDownloadOnGP;
	/**
	 * -1 when "lockPos" is absent.
	 */
	private int lockPosition;
	private int versioncode;

	/**
	 * Plain text, or STORE_STORY_PREFIX followed by a resolved link.
	 */
	private String story;
	/**
	 * Holds the same objects as childModules, not copies; null when the JSON has no "recommend"
	 * array.
	 */
	private ArrayList<StoreOnlineBean> recommends;
	/**
	 * null when "stickerUrls" is absent; an empty list when the value splits into nothing, e.g.
	 * "#".
	 */
	private List<String> stickerUrls;

	/**
	 * null when the JSON has no "child" array.
	 */
	private ArrayList<StoreOnlineBean> childModules;

    public static final String STORE_STORY_PREFIX = "url://";
    public static final String STORE_STORY_OTHER_COUNTRY = "OTHER";

	public StoreOnlineBean() {		
	}

	/**
	 * object must be non-null. parent is null for the top-level node, in which case the inherited
	 * defaults below are "".
	 */
	public static StoreOnlineBean parse(JSONObject object,
			StoreOnlineBean parent) {
		StoreOnlineBean node = new StoreOnlineBean();
		// These defaults come from a parent that is already fully filled in, because a parent sets
		// all of its own fields before it recurses into its children.
		String author = (parent != null) ? parent.getAuthor() : "";
		String authorUrl = (parent != null) ? parent.getAuthorUrl() : "";
		String lastUpdate = (parent != null) ? parent.getLastUpdate() : "";
		String categoryId = (parent != null) ? parent.getId() : "";
		String rootUrl = (parent != null) ? parent.getRootUrl() : "";

		node.setId(object.optString("id", ""));
		node.setName(object.optString("name", ""));
		node.setCategoryId(object.optString("cId", categoryId));
		node.setStyle(object.optString("style", ""));
		node.setParam(object.optString("param", ""));
		node.setAuthor(object.optString("author", author));
		node.setAuthorUrl(object.optString("aUrl", authorUrl));
		node.setLastUpdate(object.optString("time", lastUpdate));
		node.setPkgName(object.optString("pkgname", ""));
		node.setSize(object.optString("size", ""));
		node.setType(object.optInt("type", TYPE_UNKNOWN));
		node.setBuy(object.optBoolean("isBuy", false));
		node.setLockMain(object.optBoolean("isLockMain", false));
		node.setLockPosition(object.optInt("lockPos", -1));
		node.setDownloadOnGP(object.optBoolean("isDownloadOnGP", false));

		// A node's own "rootUrl" overrides the inherited one, and the stored value is what its
		// children inherit next.
		rootUrl = object.optString("rootUrl", rootUrl);
		node.setRootUrl(rootUrl);

		// A null fallback lets an absent key become "" rather than being passed to the resolver.
		String icon = object.optString("icon", null);
		String preview = object.optString("preview", null);
		String banner = object.optString("banner", null);
		
		node.setIcon((icon != null) ? UrlResolver.resolve(rootUrl, icon) : "");
		node.setBanner((banner != null) ? UrlResolver.resolve(rootUrl, banner)
				: "");
		
		if (preview != null) {
			String[] previews = preview.split("#");
			// Each '#'-separated piece is resolved on its own, e.g. "a.png#b.png" becomes
			// resolve(root,"a.png") + "#" + resolve(root,"b.png"). A value of only separators such
			// as "#" splits to length 0 and is kept as is.
			if (previews.length == 1) {
				String url = UrlResolver.resolve(rootUrl, preview);
				node.setPreview(url);
			} else if (previews.length > 1) {
				StringBuilder sb = new StringBuilder();
				for (String aPreview : previews) {
					String url = UrlResolver.resolve(rootUrl, aPreview);
					sb.append(url).append("#");
				}
				// Removes the '#' appended after the last piece.
				sb.deleteCharAt(sb.length() - 1);
				node.setPreview(sb.toString());
			} else {
				node.setPreview(preview);
			}
		} else {
			node.setPreview("");
		}

		String stickerUrls = object.optString("stickerUrls", null);
		if (stickerUrls != null) {
			List<String> stickerUrlList = new ArrayList<String>();
			String[] sUrls = stickerUrls.split("#");
            if (sUrls.length == 1) {
				String url = UrlResolver.resolve(rootUrl, sUrls[0]);
				stickerUrlList.add(url);
			} else if (sUrls.length > 1) {
                for (String sUrl : sUrls) {
                    String url = UrlResolver.resolve(rootUrl, sUrl);
                    stickerUrlList.add(url);
                }
            }
			node.setStickerUrls(stickerUrlList);
		} else {
            node.setStickerUrls(null);
        }

		String downurl = object.optString("downurl", null);
		node.setDownurl((downurl != null) ? UrlResolver.resolve(rootUrl,
				downurl) : "");
		
		// Unlike the other links, jumpUrl is stored without resolving it against rootUrl.
		node.setJumpUrl(object.optString("jumpUrl", ""));

		String story = object.optString("story", null);
		
		if (story != null) {
			if (story.startsWith(STORE_STORY_PREFIX)) {
				story = story.substring(STORE_STORY_PREFIX.length());
				story = STORE_STORY_PREFIX + UrlResolver.resolve(rootUrl, story);
			}
			node.setStory(story);
		} else {
			node.setStory("");
		}

		JSONArray recommendsArray = object.optJSONArray("recommend");

		ArrayList<String> recommendIds = null;
		if (recommendsArray != null) {
			recommendIds = new ArrayList<String>(recommendsArray.length());
			for (int i = 0; i < recommendsArray.length(); i++) {
				String id = recommendsArray.optString(i);
				// Empty entries are dropped, so they can never match a child.
				if (!TextUtils.isEmpty(id)) {
					recommendIds.add(id);
				}
			}
		}
		// The list is created whenever the array exists, so it is empty rather than null when no
		// child matches.
		if (recommendIds != null) {
			node.recommends = new ArrayList<StoreOnlineBean>(
					recommendIds.size());
		}

		node.setVersioncode(object.optInt("version", -1));

		JSONArray children = object.optJSONArray("child");
		if (children != null) {
			node.childModules = new ArrayList<StoreOnlineBean>(children.length());
			for (int i = 0; i < children.length(); i++) {
				JSONObject childNode = children.optJSONObject(i);
				// Entries that are not objects are skipped, so childModules can be shorter than
				// the array.
				if (childNode == null) {
					continue;
				}
				// Passing node makes the child inherit the values set above.
				StoreOnlineBean child = StoreOnlineBean.parse(childNode, node);
				node.childModules.add(child);

				String id = child.getId();
				// Matches are added in child order, not in the order of the "recommend" array, and
				// two children with the same listed id are both added.
				if (recommendIds != null
						&& !TextUtils.isEmpty(id)
						&& recommendIds.contains(id)) {
					node.recommends.add(child);
				}
			}
		}
		return node;
	}

	public String getAuthor() {
		return author;
	}

	public String getAuthorUrl() {
		return authorUrl;
	}

	public String getBanner() {
		return banner;
	}

	public String getCategoryId() {
		return categoryId;
	}

	/**
	 * Returns the live list, so changes by the caller affect this node.
	 */
	public ArrayList<StoreOnlineBean> getChildModules() {
		return childModules;
	}

	public String getDownUrl() {
		return downurl;
	}

	public String getIcon() {
		return icon;
	}

	public String getId() {
		return id;
	}

	public String getJumpUrl() {
		return jumpUrl;
	}
	
	public String getLastUpdate() {
		return lastUpdate;
	}

	public int getLockPosition() {
		return lockPosition;
	}

	public String getName() {
		return name;
	}

	public String getParam() {
		return param;
	}

	public String getPkgName() {
		return pkgName;
	}

	public String getPreview() {
		return preview;
	}

	public ArrayList<StoreOnlineBean> getRecommends() {
		return recommends;
	}

	public String getRootUrl() {
		return rootUrl;
	}

	public String getSize() {
		return size;
	}

	public List<String> getStickerUrls() {
		return stickerUrls;
	}

	public String getStory() {
		return story;
	}

	public String getStyle() {
		return style;
	}

	public int getType() {
		return type;
	}

	public int getVersioncode() {
		return versioncode;
	}

	public boolean isBuy() {
		return isBuy;
	}

	public boolean isDownloadOnGP() {
		return isDownloadOnGP;
	}

    public boolean isLockMain() {
		return isLockMain;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setAuthorUrl(String authorUrl) {
		this.authorUrl = authorUrl;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}

	public void setBuy(boolean isBuy) {
		this.isBuy = isBuy;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public void setChildModules(ArrayList<StoreOnlineBean> childModules) {
		this.childModules = childModules;
	}

	public void setDownloadOnGP(boolean isDownloadOnGP) {
		this.isDownloadOnGP = isDownloadOnGP;
	}

	public void setDownurl(String downurl) {
		this.downurl = downurl;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setJumpUrl(String jumpUrl) {
		this.jumpUrl = jumpUrl;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setLockMain(boolean isLock) {
		this.isLockMain = isLock;
	}

	public void setLockPosition(int position) {
		this.lockPosition = position;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}


	public void setRecommends(ArrayList<StoreOnlineBean> recommends) {
		this.recommends = recommends;
	}

	public void setRootUrl(String rootUrl) {
		this.rootUrl = rootUrl;
	}
	public void setSize(String size) {
		this.size = size;
	}

	public void setStickerUrls(List<String> stickerUrls) {
		this.stickerUrls = stickerUrls;
	}

	public void setStory(String story) {
		this.story = story;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	/**
	 * Gson writes childModules and recommends separately, so each recommended child appears twice
	 * in the output.
	 */
	public String toJson() {
		com.google.gson.Gson gson = new com.google.gson.Gson();
		return gson.toJson(this);
	}
}
