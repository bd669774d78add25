/*
 * Holds one news feed entry parsed from a JSON object, with read-only getters. Only the like and
 * comment counts can change after construction: addLike and removeLike keep likeCount and
 * likeStatus in step, and addComment raises commentCount.
 */
package net.alrolor.mydating;

import net.alrolor.mydating.util.StringUtility;

import org.json.JSONException;
import org.json.JSONObject;

/** One news feed entry as News_Feed_View sends it, with its like and comment counts. */
public class Newsfeed {

	private String feedID, memberId, memberName, memberPic, friendId, friendName, title, text,
			actionImage, time, likeStatus;
	private int feedType, sex, likeCount, commentCount;

	/**
	 * Every key is read with getString or getInt, so a missing key or a non-numeric type, sex,
	 * likes or comments throws JSONException. No entry is built from a partial object.
	 */
	public Newsfeed(JSONObject js) throws JSONException {
		feedID = js.getString("id");
		feedType = js.getInt("type");
		memberId = js.getString("profile_id");
		memberName = js.getString("username");
		sex = js.getInt("sex");
		memberPic = js.getString("Profile_Pic");
		friendId = js.getString("friend_id");
		friendName = js.getString("friend_name");
		// Only title and text pass through stringNullFilter; the other strings are kept as sent.
		title = StringUtility.stringNullFilter(js.getString("title"));
		text = StringUtility.stringNullFilter(js.getString("text"));
		actionImage = js.getString("image");
		time = js.getString("Time");
		likeCount = js.getInt("likes");
		likeStatus = js.getString("liked");
		commentCount = js.getInt("comments");
	}

	public String getFeedID() {
		return feedID;
	}

	public int getFeedType() {
		return feedType;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getMemberName() {
		return memberName;
	}

	public int getSex() {
		return sex;
	}

	public String getMemberPic() {
		return memberPic;
	}

	public String getFriendId() {
		return friendId;
	}

	public String getFriendName() {
		return friendName;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getActionImage() {
		return actionImage;
	}

	public String getTime() {
		return time;
	}

	/** "1" when the signed-in member likes the entry, "" when not. */
	public String getLikeStatus() {
		return likeStatus;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	/**
	 * Raises the count and sets the status that getLikeStatus reports as liked. For example, 4
	 * likes become 5 with status "1".
	 */
	public void addLike() {
		likeCount++;
		likeStatus = "1";
	}

	/**
	 * This is the reverse of addLike, back to "". It does not check the current status, so calling
	 * it twice lowers the count twice.
	 */
	public void removeLike() {
		likeCount--;
		likeStatus = "";
	}

	public void addComment() {
		commentCount++;
	}
}
