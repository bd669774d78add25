// Part of the stand-in for the dating site's server (see SiteServer.java): the site's data and the mobile API's answers.
package server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The site's data, held in memory from a fresh copy of seed.json, and the answers of its mobile API. */
final class Site {

	/** A refusal answered as plain text with an HTTP error status. */
	record Refused(int status, String text) {}

	/** A file part of a multipart request. */
	record Upload(String filename, byte[] data) {}

	static final class Member {
		int id, sex, matchSex;
		String username, password, email, birthdate, matchAgerange, realName = "", headline = "", description = "";
		String country = "", state, city, joined, skey, regId;
		boolean featured, online, suspended;
		Double lat, lon;
		Integer pic;
		final List<Integer> bookmarks = new ArrayList<>(), visitors = new ArrayList<>();
	}

	record Photo(int id, int owner, String path) {}

	static final class Link {
		int id, from, to;
		boolean accepted;
	}

	static final class Mail {
		int id, conv, from, to;
		String subject, text;
		LocalDateTime time;
		boolean fromDeleted, toDeleted;
	}

	record Comment(int member, String text, LocalDateTime time) {}

	static final class Feed {
		int id, type, member, friend;
		String title, text, image;
		LocalDateTime time;
		final Set<Integer> likes = new LinkedHashSet<>();
		final List<Comment> comments = new ArrayList<>();
	}

	static final class Chat {
		int from, to;
		String text;
		LocalDateTime time;
		boolean read;
	}

	record Search(int id, int owner, String name, Map<String, String> params) {}

	/** The parameter that names the calling member, for each endpoint that takes skey ("" = any member's key). */
	private static final Map<String, String> WHO = new HashMap<>();
	static {
		for (String e : "Featured_MembersByLimit MyWatches_ByLimit friend_list Profile_Detail SendMailByLimit ChangeProfilePhoto SaveSearch RetriveSearch Push_Reg New_MembersByLimit Online_MembersByLimit Bookmarked_MembersByLimit InboxMailByLimit Search_MembersByLimit Upload_Photo".split(" "))
			WHO.put(e, "id");
		for (String e : "RecievedFriendReq AcceptFriendReq DeclineFriendReq SendFriendReq Bookmark_Profile DeleteConversationNew Delete_photos News_Feed_View insertlocation maplocation Fetch_SearchByLimit Newsfeed_Like Newsfeed_Unlike Newsfeed_Comments Newsfeed_AddComment Newsfeed_Likes Chat_Send Chat_Messages Chat_Notifications".split(" "))
			WHO.put(e, "pid");
		WHO.put("Profile_View", "vid");
		WHO.put("ComposeNewMessage", "sender");
		WHO.put("DeleteMessageBySender", "sid");
		WHO.put("DeleteMessageByRecipient", "rid");
		WHO.put("ViewPhotos", "");
	}

	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm:ss");

	final ZoneId zone = ZoneId.systemDefault();
	private final Map<String, String> pages = new HashMap<>(), countries = new HashMap<>(), cityNames = new HashMap<>();
	private final Map<String, List<Map<String, Object>>> places = new HashMap<>();
	private final Map<Integer, Member> members = new LinkedHashMap<>();
	private final Map<Integer, Photo> photos = new LinkedHashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final Map<String, Integer> conversations = new HashMap<>();
	private final List<Link> links = new ArrayList<>();
	private final List<Mail> mails = new ArrayList<>();
	private final List<Feed> feed = new ArrayList<>();
	private final List<Chat> chats = new ArrayList<>();
	private final List<Search> searches = new ArrayList<>();

	@SuppressWarnings("unchecked")
	static Site load() throws IOException {
		Map<String, Object> seed;
		try (InputStream in = SiteServer.class.getResourceAsStream("seed.json")) {
			if (in == null)
				throw new IOException("seed.json is not on the class path");
			seed = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		Site s = new Site();
		LocalDateTime now = s.now();
		((Map<String, Object>) seed.get("pages")).forEach((k, v) -> s.pages.put(k, (String) v));
		for (Map<String, Object> c : maps(seed.get("countries"))) {
			s.countries.put(text(c, "code"), text(c, "name"));
			s.places.put(text(c, "code"), place(maps(c.get("states"))));
			for (Map<String, Object> st : maps(c.get("states"))) {
				s.places.put(text(st, "code"), place(maps(st.get("cities"))));
				for (Map<String, Object> city : maps(st.get("cities")))
					s.cityNames.put(text(city, "code"), text(city, "name"));
			}
		}
		for (Map<String, Object> o : maps(seed.get("members"))) {
			Member m = new Member();
			m.id = num(o, "id");
			m.username = text(o, "username");
			m.password = text(o, "password");
			m.email = text(o, "email");
			m.sex = num(o, "sex");
			m.matchSex = num(o, "match_sex");
			m.birthdate = text(o, "birthdate");
			m.matchAgerange = text(o, "match_agerange");
			m.realName = text(o, "real_name");
			m.headline = text(o, "headline");
			m.description = text(o, "description");
			m.country = text(o, "country");
			m.state = (String) o.get("state");
			m.city = (String) o.get("city");
			m.joined = text(o, "joined");
			m.featured = Boolean.TRUE.equals(o.get("featured"));
			m.suspended = Boolean.TRUE.equals(o.get("suspended"));
			if (Boolean.TRUE.equals(o.get("online")))
				s.signIn(m);
			if (o.get("lat") != null) {
				m.lat = ((Number) o.get("lat")).doubleValue();
				m.lon = ((Number) o.get("lon")).doubleValue();
			}
			for (Object p : (List<Object>) o.get("photos")) {
				int id = ((Number) p).intValue();
				s.photos.put(id, new Photo(id, m.id, "userfiles/photo_" + m.id + "_" + id + "_1.png"));
				if (m.pic == null)
					m.pic = id;
			}
			m.bookmarks.addAll(ints(o.get("bookmarks")));
			m.visitors.addAll(ints(o.get("visitors")));
			s.members.put(m.id, m);
		}
		for (Map<String, Object> o : maps(seed.get("friends"))) {
			Link l = new Link();
			l.id = num(o, "id");
			l.from = num(o, "from");
			l.to = num(o, "to");
			l.accepted = Boolean.TRUE.equals(o.get("accepted"));
			s.links.add(l);
		}
		for (Map<String, Object> o : maps(seed.get("mails")))
			s.mail(num(o, "from"), num(o, "to"), text(o, "subject"), text(o, "text"), now.minusMinutes(num(o, "ago"))).id = num(o, "id");
		for (Map<String, Object> o : maps(seed.get("chats")))
			s.chat(num(o, "from"), num(o, "to"), text(o, "text"), now.minusMinutes(num(o, "ago"))).read = Boolean.TRUE.equals(o.get("read"));
		for (Map<String, Object> o : maps(seed.get("feed"))) {
			Feed f = s.post(num(o, "type"), num(o, "member"), num(o, "friend"), text(o, "title"), text(o, "text"), text(o, "image"));
			f.id = num(o, "id");
			f.time = now.minusMinutes(num(o, "ago"));
			f.likes.addAll(ints(o.get("likes")));
			for (Map<String, Object> c : maps(o.get("comments")))
				f.comments.add(new Comment(num(c, "member"), text(c, "text"), now.minusMinutes(num(c, "ago"))));
		}
		for (Map<String, Object> o : maps(seed.get("searches"))) {
			Map<String, String> params = new HashMap<>();
			((Map<String, Object>) o.get("params")).forEach((k, v) -> params.put(k, (String) v));
			s.searches.add(new Search(num(o, "id"), num(o, "owner"), text(o, "name"), params));
		}
		return s;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> maps(Object list) {
		return list == null ? List.of() : (List<Map<String, Object>>) list;
	}

	@SuppressWarnings("unchecked")
	private static List<Integer> ints(Object list) {
		return list == null ? List.of() : ((List<Number>) list).stream().map(Number::intValue).collect(Collectors.toList());
	}

	private static String text(Map<String, Object> o, String key) {
		Object v = o.get(key);
		return v == null ? "" : v.toString();
	}

	private static int num(Map<String, Object> o, String key) {
		Object v = o.get(key);
		return v == null ? 0 : ((Number) v).intValue();
	}

	private static List<Map<String, Object>> place(List<Map<String, Object>> list) {
		return list.stream().map(p -> obj("Code", p.get("code"), "Name", p.get("name"))).collect(Collectors.toList());
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2)
			m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	private static Map<String, Object> msg(String text) {
		return obj("Message", text);
	}

	private static int toInt(String v, int otherwise) {
		try {
			return Integer.parseInt(v.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static Double toDouble(String v) {
		try {
			return Double.valueOf(v.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A place code of a search or sign-up, or null when none is chosen. */
	private static String chosen(String v) {
		return v == null || v.isEmpty() || v.equals("0") || v.equals("SQQ") || v.equals("SQC") ? null : v;
	}

	private static int next(Collection<Integer> ids) {
		return ids.stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
	}

	private LocalDateTime now() {
		return LocalDateTime.now(zone);
	}

	private String time(LocalDateTime t) {
		return CLOCK.format(t);
	}

	private Member member(String id) {
		return id == null ? null : members.get(toInt(id, -1));
	}

	private String name(int id) {
		Member m = members.get(id);
		return m == null ? "" : m.username;
	}

	private void signIn(Member m) {
		m.skey = UUID.randomUUID().toString().replace("-", "");
		m.online = true;
	}

	private int age(Member m) {
		return Period.between(LocalDate.parse(m.birthdate), LocalDate.now(zone)).getYears();
	}

	private String pic(Member m) {
		Photo p = m.pic == null ? null : photos.get(m.pic);
		return p == null ? "null" : p.path();
	}

	private String city(Member m) {
		return m.city == null ? "null" : cityNames.getOrDefault(m.city, "null");
	}

	/** A member row, the shape that the member lists share. */
	private Map<String, Object> row(Member m) {
		return obj("profile_id", "" + m.id, "username", m.username, "sex", m.sex, "DOB", "" + age(m),
				"custom_location", city(m), "Country_str_name", countries.getOrDefault(m.country, ""),
				"Profile_Pic", pic(m), "OnlineStatus", m.online ? "1" : "");
	}

	private Map<String, Object> profile(Member m) {
		return obj("username", m.username, "sex", m.sex, "birthdate", m.birthdate, "match_sex", m.matchSex,
				"real_name", m.realName, "headline", m.headline, "match_agerange", m.matchAgerange,
				"general_description", m.description, "Profile_Image", pic(m));
	}

	/** Rows start .. start+limit-1 of the whole list, with the whole list's size as "Total rows". */
	private <T> Map<String, Object> page(List<T> all, Map<String, String> p, Function<T, Map<String, Object>> rowOf) {
		int start = Math.max(0, toInt(p.getOrDefault("start", ""), 0));
		int limit = Math.max(0, toInt(p.getOrDefault("limit", ""), Integer.MAX_VALUE));
		List<Map<String, Object>> rows = all.stream().skip(start).limit(limit).map(rowOf).collect(Collectors.toList());
		return obj("Total rows", all.size(), "result", rows);
	}

	/** The members, other than the caller and the suspended, that pass the test. */
	private List<Member> others(Member me, Predicate<Member> test) {
		return members.values().stream().filter(m -> m != me && !m.suspended && test.test(m)).collect(Collectors.toList());
	}

	private List<Member> listed(List<Integer> ids) {
		return ids.stream().map(members::get).filter(m -> m != null && !m.suspended).collect(Collectors.toList());
	}

	/** Members matching a search form, as Search_MembersByLimit answers them. */
	private List<Member> search(Member me, Map<String, String> q) {
		int sex = toInt(q.getOrDefault("sex", ""), 0), mask = toInt(q.getOrDefault("matchSex", ""), 0);
		int from = toInt(q.getOrDefault("ageRangeFrom", ""), 0), to = toInt(q.getOrDefault("ageRangeTo", ""), Integer.MAX_VALUE);
		String country = chosen(q.get("country_id")), state = chosen(q.get("state_id")), city = chosen(q.get("city_id"));
		boolean online = "1".equals(q.get("onlineOnly")), photo = "1".equals(q.get("withPhotoOnly"));
		return others(me, m -> (mask == 0 || (m.sex & mask) != 0) && (sex == 0 || (m.matchSex & sex) != 0)
				&& age(m) >= from && age(m) <= to && (country == null || country.equals(m.country))
				&& (state == null || state.equals(m.state)) && (city == null || city.equals(m.city))
				&& (!online || m.online) && (!photo || !pic(m).equals("null")));
	}

	private Link link(int a, int b) {
		return links.stream().filter(l -> l.from == a && l.to == b || l.from == b && l.to == a).findFirst().orElse(null);
	}

	private Mail mail(int from, int to, String subject, String text, LocalDateTime time) {
		Mail m = new Mail();
		m.id = next(mails.stream().map(x -> x.id).collect(Collectors.toList()));
		m.conv = conversations.computeIfAbsent(Math.min(from, to) + "-" + Math.max(from, to), k -> conversations.size() + 1);
		m.from = from;
		m.to = to;
		m.subject = subject;
		m.text = text;
		m.time = time;
		mails.add(m);
		return m;
	}

	private Chat chat(int from, int to, String text, LocalDateTime time) {
		Chat c = new Chat();
		c.from = from;
		c.to = to;
		c.text = text;
		c.time = time;
		chats.add(c);
		return c;
	}

	private Feed post(int type, int member, int friend, String title, String text, String image) {
		Feed f = new Feed();
		f.id = next(feed.stream().map(x -> x.id).collect(Collectors.toList()));
		f.type = type;
		f.member = member;
		f.friend = friend;
		f.title = title;
		f.text = text;
		f.image = image;
		f.time = now();
		feed.add(f);
		return f;
	}

	private List<Mail> mailbox(Member me, boolean sent) {
		return mails.stream().filter(m -> sent ? m.from == me.id && !m.fromDeleted : m.to == me.id && !m.toDeleted)
				.sorted(Comparator.comparing((Mail m) -> m.time).thenComparing(m -> m.id).reversed()).collect(Collectors.toList());
	}

	private Map<String, Object> mailRow(Member me, Mail m) {
		Member other = members.get(m.from == me.id ? m.to : m.from);
		List<Mail> conv = mails.stream().filter(x -> x.conv == m.conv
				&& (x.from == me.id && !x.fromDeleted || x.to == me.id && !x.toDeleted)).collect(Collectors.toList());
		Mail last = conv.stream().max(Comparator.comparing((Mail x) -> x.time)).orElse(m);
		return obj("message_id", "" + m.id, "conversation_id", "" + m.conv, "conversation_number", "" + conv.size(),
				"sender_id", "" + m.from, "recipient_id", "" + m.to, "subject", m.subject, "username", other.username,
				"text", m.text, "LR", last.to == me.id ? "1" : "0", "LS", last.from == me.id ? "1" : "0",
				"Time", time(m.time), "Profile_Pic", pic(other), "sex", "" + other.sex, "is_readable", m.toDeleted ? "0" : "1");
	}

	private Map<String, Object> feedRow(Member me, Feed f) {
		Member m = members.get(f.member);
		return obj("id", "" + f.id, "type", f.type, "profile_id", "" + f.member, "username", m.username, "sex", m.sex,
				"Profile_Pic", pic(m), "friend_id", f.friend == 0 ? "" : "" + f.friend, "friend_name", f.friend == 0 ? "" : name(f.friend),
				"title", f.title, "text", f.text, "image", f.image, "Time", time(f.time), "likes", f.likes.size(),
				"liked", f.likes.contains(me.id) ? "1" : "", "comments", f.comments.size());
	}

	private Feed entry(String id) {
		return feed.stream().filter(f -> ("" + f.id).equals(id)).findFirst().orElse(null);
	}

	private Photo photo(Member me, String id) {
		Photo p = photos.get(toInt(id == null ? "" : id, -1));
		return p != null && p.owner() == me.id ? p : null;
	}

	String pushId(String profileId) {
		Member m = member(profileId);
		return m == null ? null : m.regId;
	}

	/** The bytes of a member file, or null when the site has no such file. */
	/** The site's front page, answered at the site root and at the mobile API's root. */
	String home() {
		return pages.get("Home");
	}

	byte[] file(String path) throws IOException {
		if (photos.values().stream().noneMatch(p -> p.path().equals(path)))
			return null;
		if (uploads.containsKey(path))
			return uploads.get(path);
		try (InputStream in = SiteServer.class.getResourceAsStream("seed/" + path.substring(path.lastIndexOf('/') + 1))) {
			return in == null ? null : in.readAllBytes();
		}
	}

	/**
	 * Answers one call: a Map is sent as JSON, a Refused as plain text with its status, null means
	 * no such endpoint.
	 */
	Object call(String name, Map<String, String> p, Map<String, Upload> files) {
		String who = WHO.get(name);
		Member me = null;
		if (who != null) {
			String key = p.get("skey");
			me = who.isEmpty() ? members.values().stream().filter(m -> m.skey != null && m.skey.equals(key)).findFirst().orElse(null)
					: member(p.get(who));
			if (me == null || me.skey == null || !me.skey.equals(key))
				return msg("Session expired");
			if (me.suspended)
				return msg("Suspended");
		}
		final Member caller = me;
		switch (name) {
		case "SignIn": {
			Member m = members.values().stream().filter(x -> x.username.equalsIgnoreCase(p.getOrDefault("u", "").trim())
					&& x.password.equals(p.get("p"))).findFirst().orElse(null);
			if (m == null)
				return obj("profile_id", "NULL", "Message", "Invalid username or password");
			signIn(m);
			return obj("profile_id", "" + m.id, "skey", m.skey, "Profile_Pic", pic(m), "sex", m.sex, "Time", zone.getId());
		}
		case "SignOut": {
			Member m = member(p.get("id"));
			if (m != null) {
				m.online = false;
				m.skey = null;
			}
			return msg("success");
		}
		case "Forgot": {
			String email = p.getOrDefault("email", "").trim();
			return msg(members.values().stream().anyMatch(m -> m.email.equalsIgnoreCase(email))
					? "Your password has been sent to " + email : email + " is not registered with us");
		}
		case "Join":
			return join(p);
		case "getState":
		case "getCity":
			return obj("result", places.getOrDefault(p.getOrDefault("id", ""), List.of()));
		case "Terms":
		case "AboutUs":
		case "PrivacyPolicy":
			return obj(name, pages.get(name));
		case "Featured_MembersByLimit":
			return page(others(me, m -> m.featured), p, this::row);
		case "New_MembersByLimit":
			return page(others(me, m -> true).stream().sorted(Comparator.comparing((Member m) -> m.joined)
					.thenComparing(m -> m.id).reversed()).collect(Collectors.toList()), p, this::row);
		case "Online_MembersByLimit":
			return page(others(me, m -> m.online), p, this::row);
		case "Bookmarked_MembersByLimit":
			return page(listed(me.bookmarks), p, this::row);
		case "MyWatches_ByLimit":
			return page(listed(me.visitors), p, m -> {
				Map<String, Object> r = new LinkedHashMap<>();
				row(m).forEach((k, v) -> r.put(k.equals("Country_str_name") ? "country_str_name" : k, v));
				return r;
			});
		case "Search_MembersByLimit":
			return page(search(me, p), p, this::row);
		case "friend_list": {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Link l : links)
				if (l.accepted && (l.from == caller.id || l.to == caller.id)) {
					Member m = members.get(l.from == caller.id ? l.to : l.from);
					Map<String, Object> r = row(m);
					rows.add(obj("profile_id", r.get("profile_id"), "username", m.username, "sex", m.sex, "birthdate", m.birthdate,
							"DOB", r.get("DOB"), "Country_str_name", r.get("Country_str_name"), "custom_location", r.get("custom_location"),
							"profile_pic", r.get("Profile_Pic"), "online", r.get("OnlineStatus")));
				}
			return obj("Totalrows", "" + rows.size(), "result", rows);
		}
		case "RecievedFriendReq": {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Link l : links)
				if (!l.accepted && l.to == caller.id) {
					Member m = members.get(l.from);
					Map<String, Object> r = obj("id", "" + l.id, "profile_id", "" + m.id, "friend_id", "" + caller.id, "status", "pending",
							"friendship_id", "" + l.id);
					r.putAll(row(m));
					r.put("JoinDate", m.joined);
					rows.add(r);
				}
			return obj("Totalrows", "" + rows.size(), "result", rows);
		}
		case "AcceptFriendReq":
		case "DeclineFriendReq": {
			Link l = links.stream().filter(x -> !x.accepted && x.to == caller.id && ("" + x.id).equals(p.get("id"))).findFirst().orElse(null);
			if (l == null)
				return msg("Friend request not found");
			if (name.equals("DeclineFriendReq"))
				links.remove(l);
			else {
				l.accepted = true;
				post(1, me.id, l.from, "", "are now friends", "");
			}
			return msg("success");
		}
		case "SendFriendReq": {
			Member f = member(p.get("fid"));
			if (f == null)
				return new Refused(404, "Member not found");
			Link l = link(me.id, f.id);
			if (l != null)
				return new Refused(409, l.accepted ? "You are already friends with " + f.username
						: "A friend request between you and " + f.username + " is already pending");
			l = new Link();
			l.id = next(links.stream().map(x -> x.id).collect(Collectors.toList()));
			l.from = me.id;
			l.to = f.id;
			links.add(l);
			return msg("success");
		}
		case "Bookmark_Profile": {
			Member b = member(p.get("bid"));
			if (b == null)
				return msg("Member not found");
			if (me.bookmarks.contains(b.id))
				return msg("already bookmarked");
			me.bookmarks.add(0, b.id);
			return msg("Bookmarked");
		}
		case "Profile_View": {
			Member m = member(p.get("id"));
			if (m == null)
				return msg("Member not found");
			if (m != me) {
				m.visitors.remove((Integer) me.id);
				m.visitors.add(0, me.id);
			}
			return profile(m);
		}
		case "Profile_Detail":
			return profile(me);
		case "ComposeNewMessage": {
			String to = p.getOrDefault("recipient", "");
			Member r = members.values().stream().filter(m -> ("" + m.id).equals(to) || m.username.equalsIgnoreCase(to)).findFirst().orElse(null);
			if (r == null)
				return msg("Recipient not found");
			mail(me.id, r.id, p.getOrDefault("sub", ""), p.getOrDefault("msg", ""), now());
			return msg("success");
		}
		case "SendMailByLimit":
		case "InboxMailByLimit":
			return page(mailbox(me, name.startsWith("Send")), p, m -> mailRow(caller, m));
		case "DeleteConversationNew":
			for (Mail m : mails)
				if (("" + m.conv).equals(p.get("cid"))) {
					m.fromDeleted |= m.from == me.id;
					m.toDeleted |= m.to == me.id;
				}
			return msg("success");
		case "DeleteMessageBySender":
			for (Mail m : mails)
				if (("" + m.conv).equals(p.get("cid")) && m.from == me.id && ("" + m.to).equals(p.get("rid")))
					m.fromDeleted = true;
			return msg("success");
		case "DeleteMessageByRecipient": {
			Mail m = mails.stream().filter(x -> x.to == caller.id && ("" + x.id).equals(p.get("mid"))).findFirst().orElse(null);
			if (m == null)
				return msg("Mail not found");
			m.toDeleted = true;
			return msg("success");
		}
		case "ViewPhotos": {
			Member m = member(p.get("id"));
			List<Map<String, Object>> rows = photos.values().stream().filter(x -> m != null && x.owner() == m.id)
					.map(x -> obj("Photo", x.path())).collect(Collectors.toList());
			return obj("count", rows.size(), "result", rows);
		}
		case "ChangeProfilePhoto": {
			Photo ph = photo(me, p.get("photoId"));
			if (ph == null)
				return msg("Photo not found");
			me.pic = ph.id();
			return msg("success");
		}
		case "Delete_photos": {
			Photo ph = photo(me, p.get("photo_id"));
			if (ph == null)
				return msg("Photo not found");
			photos.remove(ph.id());
			uploads.remove(ph.path());
			if (me.pic != null && me.pic == ph.id())
				me.pic = null;
			return msg("Success");
		}
		case "Upload_Photo": {
			Upload u = files.get("photo");
			if (u == null || u.data().length == 0)
				return msg("No photo received");
			String ext = u.filename().toLowerCase(Locale.ROOT).replaceAll("^.*\\.", "");
			int id = next(photos.keySet());
			Photo ph = new Photo(id, me.id, "userfiles/photo_" + me.id + "_" + id + "_1." + (ext.matches("png|jpe?g|gif") ? ext : "jpg"));
			photos.put(id, ph);
			uploads.put(ph.path(), u.data());
			post(5, me.id, 0, "New photo", "", ph.path());
			return msg("Success");
		}
		case "News_Feed_View": {
			List<Map<String, Object>> rows = feed.stream().sorted(Comparator.comparing((Feed f) -> f.time).thenComparing(f -> f.id).reversed())
					.map(f -> feedRow(caller, f)).collect(Collectors.toList());
			return obj("count", rows.size(), "result", rows);
		}
		case "Newsfeed_Like":
		case "Newsfeed_Unlike":
		case "Newsfeed_Comments":
		case "Newsfeed_AddComment":
		case "Newsfeed_Likes": {
			Feed f = entry(p.get("eid"));
			if (f == null)
				return msg("Feed entry not found");
			if (name.equals("Newsfeed_Likes"))
				return page(listed(new ArrayList<>(f.likes)), Map.of(), this::row);
			if (name.equals("Newsfeed_Comments")) {
				List<Map<String, Object>> rows = new ArrayList<>();
				for (Comment c : f.comments) {
					Member m = members.get(c.member());
					rows.add(obj("profile_id", "" + m.id, "username", m.username, "sex", m.sex, "Profile_Pic", pic(m),
							"text", c.text(), "Time", time(c.time())));
				}
				return obj("count", rows.size(), "result", rows);
			}
			if (name.equals("Newsfeed_AddComment"))
				f.comments.add(new Comment(me.id, p.getOrDefault("text", ""), now()));
			else if (name.equals("Newsfeed_Like"))
				f.likes.add(me.id);
			else
				f.likes.remove(me.id);
			return msg("success");
		}
		case "insertlocation": {
			Double lat = toDouble(p.getOrDefault("lat", "")), lon = toDouble(p.getOrDefault("lon", ""));
			if (lat == null || lon == null)
				return msg("Invalid position");
			me.lat = lat;
			me.lon = lon;
			return msg("success");
		}
		case "maplocation": {
			Double lat = toDouble(p.getOrDefault("lat", "")), lon = toDouble(p.getOrDefault("lon", ""));
			if (lat == null || lon == null) {
				lat = me.lat;
				lon = me.lon;
			}
			if (lat == null)
				return page(List.of(), p, this::row);
			double la = lat, lo = lon;
			Map<Member, Double> far = new HashMap<>();
			for (Member m : others(me, m -> m.lat != null))
				far.put(m, distance(la, lo, m.lat, m.lon));
			List<Member> near = far.keySet().stream().sorted(Comparator.comparing(far::get)).collect(Collectors.toList());
			return page(near, p, m -> obj("profile_id", "" + m.id, "username", m.username, "sex", m.sex, "DOB", "" + age(m),
					"Profile_Pic", pic(m), "D", String.format(Locale.ROOT, "%.2f", far.get(m))));
		}
		case "SaveSearch": {
			String label = p.getOrDefault("name", "").trim();
			if (searches.stream().anyMatch(s -> s.owner() == caller.id && s.name().equalsIgnoreCase(label)))
				return msg("Name already exist");
			Map<String, String> params = new HashMap<>(p);
			params.keySet().removeAll(List.of("id", "skey", "name"));
			Search s = new Search(next(searches.stream().map(Search::id).collect(Collectors.toList())), me.id, label, params);
			searches.add(s);
			return obj("Criterion", "" + s.id());
		}
		case "RetriveSearch": {
			List<Map<String, Object>> rows = searches.stream().filter(s -> s.owner() == caller.id)
					.map(s -> obj("criterion_id", "" + s.id(), "criterion_name", s.name())).collect(Collectors.toList());
			return obj("count", rows.size(), "result", rows);
		}
		case "Fetch_SearchByLimit": {
			Search s = searches.stream().filter(x -> x.owner() == caller.id && ("" + x.id()).equals(p.get("id"))).findFirst().orElse(null);
			return s == null ? msg("Saved search not found") : page(search(me, s.params()), p, this::row);
		}
		case "Chat_Send": {
			Member r = member(p.get("rid"));
			if (r == null)
				return msg("Member not found");
			chat(me.id, r.id, p.getOrDefault("msg", ""), now());
			return msg("success");
		}
		case "Chat_Messages": {
			int other = toInt(p.getOrDefault("rid", ""), -1);
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Chat c : chats)
				if (c.from == me.id && c.to == other || c.from == other && c.to == me.id) {
					rows.add(obj("sender_id", "" + c.from, "text", c.text, "Time", time(c.time)));
					c.read |= c.to == me.id;
				}
			return obj("count", rows.size(), "result", rows);
		}
		case "Chat_Notifications": {
			Map<Integer, Integer> unread = new LinkedHashMap<>();
			for (Chat c : chats)
				if (c.to == me.id && !c.read)
					unread.merge(c.from, 1, Integer::sum);
			List<Map<String, Object>> rows = new ArrayList<>();
			unread.forEach((id, n) -> {
				Member m = members.get(id);
				rows.add(obj("profile_id", "" + id, "username", m.username, "sex", m.sex, "Profile_Pic", pic(m), "count", n));
			});
			return obj("count", rows.size(), "result", rows);
		}
		case "Push_Reg":
			me.regId = p.get("regId");
			return msg("success");
		default:
			return null;
		}
	}

	private Map<String, Object> join(Map<String, String> raw) {
		Map<String, String> p = new HashMap<>();
		raw.forEach((k, v) -> p.put(k, v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v));
		String email = p.getOrDefault("email", "").trim(), user = p.getOrDefault("username", "").trim();
		if (members.values().stream().anyMatch(m -> m.email.equalsIgnoreCase(email)))
			return obj("Profile_id", "NULL", "Message", "Email id exists");
		if (members.values().stream().anyMatch(m -> m.username.equalsIgnoreCase(user)))
			return obj("Profile_id", "NULL", "Message", "Username already exists");
		Member m = new Member();
		try {
			String[] d = p.getOrDefault("birthdate", "").split("-");
			m.birthdate = LocalDate.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2])).toString();
		} catch (RuntimeException e) {
			return obj("Profile_id", "NULL", "Message", "Invalid birthdate");
		}
		m.id = next(members.keySet());
		m.username = user;
		m.email = email;
		m.password = p.getOrDefault("password", "");
		m.sex = toInt(p.getOrDefault("sex", ""), 0);
		m.matchSex = toInt(p.getOrDefault("match_sex", ""), 0);
		m.matchAgerange = p.getOrDefault("match_agerange", "");
		m.country = p.getOrDefault("country_id", "");
		m.state = chosen(p.get("state_id"));
		m.city = chosen(p.get("city_id"));
		m.joined = LocalDate.now(zone).toString();
		signIn(m);
		members.put(m.id, m);
		return obj("Profile_Id", "" + m.id, "skey", m.skey, "Profile_Pic", pic(m), "sex", m.sex);
	}

	/** Great-circle distance in km (haversine, Earth radius 6371 km). */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}
}
