/*
 * Keeps all state in in-memory collections and answers API paths through api. api maps each path
 * to a handler and turns a thrown Fail into an object carrying status and errorMessage. Handlers
 * read parameters through lenient helpers and authenticate through auth, which refreshes the
 * session and refuses disabled accounts; they then build their answers with userJson and
 * photoJson. The entry points are synchronized on the store, so calls run one at a time, and seed
 * creates its demo data through the same handlers. Lists keep insertion order and are reversed
 * where newest-first is needed, and page cuts them after an id cursor.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * In-memory state of the stand-in for the app's photo service (users, sessions, follows, photos,
 * likes, comments, flags, the popular list, notifications, push ids, venues, the sticker and frame
 * catalogues) and the API calls that read and change it. Every answer is computed from this state.
 * Times are kept as Unix seconds, taken from Instant so that a Robolectric clock does not change them.
 */
final class Store {
	/** Side of the square that frame layouts, texts, stickers and shapes are given in. */
	static final int TARGET = 640;
	static final int PAGE = 20;
	static final long SESSION_TTL = 30L * 24 * 3600;
	/** Flags on a user's photos (distinct flagger and photo) that warn and that disable the account. */
	static final int WARN_FLAGS = 3, DISABLE_FLAGS = 10;
	/** The one account the app offers popular-list moderation to. */
	static final String MODERATOR_ID = "52747958a5e1197711000016";

	/** An answer with another status than OK: status and errorMessage are sent as they are. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String status;
		Fail(String status, String message) { super(message); this.status = status; }
		Fail(String message) { this("ERROR", message); }
	}

	static final class User {
		String id, email, passwordHash, nickName, avatarID, oldAvatarID, coverID, bbmPIN, mobileNumber, gender, aboutMe;
		Long birthday;
		String facebookId, facebookToken, twitterId, twitterToken, twitterSecret;
		boolean moderator;
		final Map<String, Boolean> acceptPush = new HashMap<>();
	}
	static final class Session { String id, userId, deviceId, deviceType, appVersion, pushAddress; long lastUsed; }
	static final class Follow { String id, from, to; long at; }
	static final class Photo {
		String id, uniqueID, userId, caption, place, address, countryCode, frame, ip, type;
		Double lat, lng;
		boolean isPublic, postToFacebook, postToTwitter;
		List<String> tags = new ArrayList<>();
		long createdAt;
		byte[] image, thumb;
	}
	static final class Like { String id, photoId, userId; long at; }
	static final class Comment { String id, photoId, userId, text, stickerID; long at; }
	static final class Note {
		String type, to, from, photoID, uniqueID, message; long at;
		final Set<String> deliveredTo = new HashSet<>();
	}
	static final class Venue { String id, name, streetName, streetNumber, city, country, countryCode; double lat, lng; }
	/** Catalogue records, serialised by Gson under their field names (the keys the app reads). */
	static final class StickerRef { String id; StickerRef(String id) { this.id = id; } }
	static final class StickerCat { String id, Caption; List<StickerRef> stickers = new ArrayList<>(); }
	static final class TextRec { int x, y, rotation, width; String type, defaultText, font; boolean fixed; }
	static final class PlacedSticker { String id; int width, x, y, rotation; }
	static final class ShapeRec { String id, color; int width, height, x, y, rotation; boolean fixed; }
	static final class Frame {
		String id;
		List<String> XYPairs = new ArrayList<>();
		List<String> masks;
		boolean supportColor;
		String backgroundMode;
		List<TextRec> texts;
		List<PlacedSticker> stickers;
		List<ShapeRec> shapes;
	}
	static final class FrameCat { String id, Caption; List<Frame> frames = new ArrayList<>(); }

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	final List<Follow> follows = new ArrayList<>();
	final Map<String, Photo> photos = new LinkedHashMap<>();
	final List<Like> likes = new ArrayList<>();
	final List<Comment> comments = new ArrayList<>();
	final Map<String, Set<String>> flags = new HashMap<>();
	final List<String> popular = new ArrayList<>();
	final List<Note> notes = new ArrayList<>();
	final List<Venue> venues = new ArrayList<>();
	final Map<String, String> ipCountry = new HashMap<>();
	final Map<String, Integer> tagIds = new LinkedHashMap<>();
	final Map<String, String> passwordResets = new HashMap<>();
	final List<StickerCat> stickerCats = new ArrayList<>();
	final List<FrameCat> frameCats = new ArrayList<>();
	private final Gson gson = new Gson();
	private long seq;

	static long now() { return Instant.now().getEpochSecond(); }
	/** createdAt as the app's Tools.getDate reads it: "yyyy-MM-dd HH:mm:ss" in UTC. */
	static String date(long seconds) {
		return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(java.time.ZoneOffset.UTC).format(Instant.ofEpochSecond(seconds));
	}

	/** 24 hex digits, seconds first, like the ids the app compares against. */
	synchronized String newId() { return String.format("%08x%016x", now(), ++seq); }

	// ---------------------------------------------------------------- dispatch

	/** Answers an API path, or returns null when the path is not an API call. */
	synchronized JsonObject api(String path, JsonObject p, Map<String, byte[]> files, String ip) {
		try {
			switch (path) {
			case "/user/login": return login(p);
			case "/user/checkSession": return checkSession(p);
			case "/user/register": return register(p);
			case "/user/search": return search(p);
			case "/user/logout": return logout(p);
			case "/user/forgotPassword": return forgotPassword(p);
			case "/user/profile": return profile(p);
			case "/user/getFollowing": return followList(p, true);
			case "/user/getFollowers": return followList(p, false);
			case "/user/follow": return follow(p);
			case "/user/updateProfile": return updateProfile(p);
			case "/user/getPhotos": return userPhotos(p);
			case "/user/updatePush": return updatePush(p);
			case "/Feed/getFollowing": return feedFollowing(p);
			case "/Feed/getPopular": case "/Feed/getPopularV2": return feedPopular(p);
			case "/Feed/getNearby": return feedNearby(p);
			case "/photo/postPhotoV2": return postPhoto(p, files, ip);
			case "/photo/getLikes": return getLikes(p);
			case "/photo/getComments": return getComments(p);
			case "/photo/like": return like(p);
			case "/photo/addToPopular": return popularEdit(p, true);
			case "/photo/deleteFromPopular": return popularEdit(p, false);
			case "/photo/postComment": return postComment(p);
			case "/photo/flag": return flag(p);
			case "/photo/delete": return deletePhoto(p);
			case "/photo/getDetails": return details(p);
			case "/sticker/getStickers": return stickers();
			case "/frame/getFrames": return frames(p);
			case "/PicStory6/Info/getNearbyVenue": return nearbyVenues(p);
			case "/geocoder/getLocation": return geocode(p);
			default: return null;
			}
		} catch (Fail f) {
			JsonObject o = new JsonObject();
			o.addProperty("status", f.status);
			o.addProperty("errorMessage", f.getMessage());
			return o;
		}
	}

	// ---------------------------------------------------------------- params

	static String s(JsonObject p, String k) {
		JsonElement e = p == null ? null : p.get(k);
		if (e == null || e.isJsonNull()) return null;
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}
	static String trimmed(JsonObject p, String k) { String v = s(p, k); return v == null ? null : v.trim(); }
	static int n(JsonObject p, String k, int def) {
		try { return Integer.parseInt(s(p, k).trim()); } catch (Exception e) { return def; }
	}
	static Double d(JsonObject p, String k) {
		try { return Double.valueOf(s(p, k).trim().replace(',', '.')); } catch (Exception e) { return null; }
	}
	static boolean b(JsonObject p, String k, boolean def) { String v = s(p, k); return v == null ? def : v.trim().equalsIgnoreCase("true"); }
	static JsonObject obj(JsonObject p, String k) {
		JsonElement e = p == null ? null : p.get(k);
		if (e != null && e.isJsonObject()) return e.getAsJsonObject();
		if (e != null && e.isJsonPrimitive() && e.getAsString().trim().startsWith("{"))
			return com.google.gson.JsonParser.parseString(e.getAsString()).getAsJsonObject();
		return null;
	}
	static JsonObject ok() { JsonObject o = new JsonObject(); o.addProperty("status", "OK"); return o; }
	static boolean empty(String v) { return v == null || v.isEmpty(); }

	/** Items after the one whose id is endIndex ("0", "-1" or none: from the start), at most max. */
	static <T> List<T> page(List<T> all, Function<T, String> id, String endIndex, int max) {
		int start = 0;
		if (!empty(endIndex) && !endIndex.equals("0") && !endIndex.equals("-1")) {
			start = all.size();
			for (int k = 0; k < all.size(); k++) if (endIndex.equals(id.apply(all.get(k)))) { start = k + 1; break; }
		}
		return new ArrayList<>(all.subList(start, Math.min(all.size(), start + Math.max(1, max))));
	}

	static String hash(String password) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest(("picstory-stub:" + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte x : h) sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (Exception e) { throw new IllegalStateException(e); }
	}

	// ---------------------------------------------------------------- sessions and accounts

	/** The user of a live session; every call that needs one goes through here. */
	User auth(JsonObject p) {
		String sid = s(p, "sessionID");
		if (empty(sid)) throw new Fail("Session required");
		Session s = sessions.get(sid);
		if (s == null) throw new Fail("Invalid session");
		if (now() - s.lastUsed > SESSION_TTL) { sessions.remove(sid); throw new Fail("Session expired"); }
		s.lastUsed = now();
		User u = users.get(s.userId);
		if (accountState(u) == 2) throw new Fail("ACCOUNT_DISABLED", "Your account has been disabled.");
		return u;
	}
	/** The session's user when a session is sent, null otherwise (for calls that work without one). */
	User viewer(JsonObject p) { return empty(s(p, "sessionID")) ? null : auth(p); }

	int flagsAgainst(User u) {
		int c = 0;
		for (Photo ph : photos.values()) if (ph.userId.equals(u.id)) c += flags.getOrDefault(ph.id, Set.of()).size();
		return c;
	}
	/** 0 fine, 1 warned, 2 disabled, from the flags its photos collected. */
	int accountState(User u) { int f = flagsAgainst(u); return f >= DISABLE_FLAGS ? 2 : f >= WARN_FLAGS ? 1 : 0; }

	Session openSession(User u, JsonObject deviceInfo) {
		Session s = new Session();
		s.id = newId() + Long.toHexString(Double.doubleToLongBits(Math.random()));
		s.userId = u.id;
		s.lastUsed = now();
		if (deviceInfo != null) {
			s.deviceId = s(deviceInfo, "deviceID");
			s.deviceType = s(deviceInfo, "deviceType");
			s.appVersion = s(deviceInfo, "appVersion");
		}
		sessions.put(s.id, s);
		return s;
	}

	User createUser(String id, String nickName, String email, String password) {
		if (empty(nickName) || nickName.trim().length() < 4) throw new Fail("Nickname must have at least 4 characters");
		if (nickTaken(nickName.trim(), null)) throw new Fail("Nickname already taken");
		User u = new User();
		u.id = id != null ? id : newId();
		u.nickName = nickName.trim();
		u.email = email;
		u.passwordHash = password == null ? null : hash(password);
		for (String k : new String[] { "like", "comment", "follow", "announcement", "viewProfile" }) u.acceptPush.put(k, true);
		users.put(u.id, u);
		return u;
	}
	boolean nickTaken(String nick, User except) {
		for (User u : users.values()) if (u != except && u.nickName.equalsIgnoreCase(nick)) return true;
		return false;
	}
	User byEmail(String email) {
		for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	JsonObject loginAnswer(User u, Session s) {
		JsonObject o = ok();
		o.addProperty("sessionID", s.id);
		o.addProperty("userID", u.id);
		o.addProperty("nickName", u.nickName);
		if (u.facebookId != null) {
			JsonObject f = new JsonObject();
			f.addProperty("id", u.facebookId);
			f.addProperty("accessToken", u.facebookToken);
			f.addProperty("nickName", u.nickName);
			o.add("facebook", f);
		}
		if (u.twitterId != null) {
			JsonObject t = new JsonObject();
			t.addProperty("id", u.twitterId);
			t.addProperty("token", u.twitterToken);
			t.addProperty("tokenSecret", u.twitterSecret);
			t.addProperty("nickName", u.nickName);
			o.add("twitter", t);
		}
		return o;
	}

	JsonObject login(JsonObject p) {
		JsonObject fb = obj(p, "facebook"), tw = obj(p, "twitter");
		User u;
		if (fb != null || tw != null) {
			u = null;
			for (User x : users.values())
				if ((fb != null && s(fb, "id") != null && s(fb, "id").equals(x.facebookId)) || (tw != null && s(tw, "id") != null && s(tw, "id").equals(x.twitterId))) u = x;
			if (u == null) {
				JsonObject src = fb != null ? fb : tw;
				if (empty(s(src, "id"))) throw new Fail("Missing account id");
				String nick = empty(trimmed(src, "nickName")) ? "user" + s(src, "id") : trimmed(src, "nickName");
				String base = nick.length() < 4 ? nick + "user" : nick;
				nick = base;
				for (int k = 2; nickTaken(nick, null); k++) nick = base + k;
				u = createUser(null, nick, null, null);
			}
			linkSocial(u, fb, tw);
		} else {
			String email = trimmed(p, "email"), pwd = s(p, "password");
			u = empty(email) ? null : byEmail(email);
			if (u == null || u.passwordHash == null || pwd == null || !u.passwordHash.equals(hash(pwd)))
				throw new Fail("Wrong email or password");
		}
		if (accountState(u) == 2) throw new Fail("ACCOUNT_DISABLED", "Your account has been disabled.");
		return loginAnswer(u, openSession(u, obj(p, "deviceInfo")));
	}
	void linkSocial(User u, JsonObject fb, JsonObject tw) {
		if (fb != null && !empty(s(fb, "id"))) { u.facebookId = s(fb, "id"); u.facebookToken = s(fb, "accessToken"); }
		if (tw != null && !empty(s(tw, "id"))) { u.twitterId = s(tw, "id"); u.twitterToken = s(tw, "token"); u.twitterSecret = s(tw, "tokenSecret"); }
	}

	JsonObject register(JsonObject p) {
		String email = trimmed(p, "email"), pwd = s(p, "password");
		if (empty(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("Invalid email address");
		if (byEmail(email) != null) throw new Fail("Email already registered");
		if (pwd == null || pwd.length() < 6) throw new Fail("Password must have at least 6 characters");
		User u = createUser(null, s(p, "nickName"), email, pwd);
		return loginAnswer(u, openSession(u, obj(p, "deviceInfo")));
	}

	JsonObject checkSession(JsonObject p) {
		User u = auth(p);
		if (accountState(u) == 1) throw new Fail("ACCOUNT_WARNED", "Some of your photos were flagged by other users. Please keep to the community rules.");
		return ok();
	}

	JsonObject logout(JsonObject p) {
		auth(p);
		sessions.remove(s(p, "sessionID"));
		return ok();
	}

	JsonObject forgotPassword(JsonObject p) {
		String email = trimmed(p, "email");
		User u = empty(email) ? null : byEmail(email);
		if (u == null) throw new Fail("Email not registered");
		passwordResets.put(u.id, newId());
		return ok();
	}

	JsonObject updatePush(JsonObject p) {
		User u = auth(p);
		Session s = sessions.get(s(p, "sessionID"));
		JsonObject push = obj(p, "pushInfo"), accept = obj(p, "acceptPush");
		if (push != null) {
			s.pushAddress = s(push, "pushAddress");
			s.appVersion = s(push, "appVersion");
			s.deviceType = s(push, "deviceType");
		}
		if (accept != null) for (String k : accept.keySet()) u.acceptPush.put(k, b(accept, k, true));
		return ok();
	}

	JsonObject updateProfile(JsonObject p) {
		User u = auth(p);
		String nick = trimmed(p, "nickName");
		if (nick != null) {
			if (nick.length() < 4) throw new Fail("Nickname must have at least 4 characters");
			if (nickTaken(nick, u)) throw new Fail("Nickname already taken");
		}
		for (String k : new String[] { "avatarID", "coverID" }) {
			Photo ph = s(p, k) == null ? null : photoByUnique(s(p, k));
			if (s(p, k) != null && (ph == null || !ph.userId.equals(u.id))) throw new Fail("Photo Not Found");
		}
		if (nick != null) u.nickName = nick;
		if (p.has("mobileNumber")) u.mobileNumber = s(p, "mobileNumber");
		if (p.has("aboutMe")) u.aboutMe = s(p, "aboutMe");
		if (p.has("bbmPIN")) u.bbmPIN = s(p, "bbmPIN");
		if (p.has("gender")) u.gender = s(p, "gender");
		if (p.has("birthday")) { Double b = d(p, "birthday"); u.birthday = b == null ? null : b.longValue(); }
		if (s(p, "avatarID") != null) { if (u.avatarID != null) u.oldAvatarID = u.avatarID; u.avatarID = s(p, "avatarID"); }
		if (s(p, "coverID") != null) u.coverID = s(p, "coverID");
		linkSocial(u, obj(p, "facebook"), obj(p, "twitter"));
		JsonObject o = ok();
		JsonArray a = new JsonArray();
		a.add(userJson(u, u, null));
		o.add("users", a);
		return o;
	}

	// ---------------------------------------------------------------- users and follows

	boolean follows(User a, User b) {
		if (a == null || b == null) return false;
		for (Follow f : follows) if (f.from.equals(a.id) && f.to.equals(b.id)) return true;
		return false;
	}

	JsonObject userJson(User u, User viewer, String followID) {
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("nickName", u.nickName);
		o.addProperty("avatarID", u.avatarID);
		o.addProperty("oldAvatarID", u.oldAvatarID);
		o.addProperty("coverID", u.coverID);
		o.addProperty("bbmPIN", u.bbmPIN);
		o.addProperty("mobileNumber", u.mobileNumber);
		if (viewer == u) o.addProperty("email", u.email);
		o.addProperty("gender", u.gender);
		o.addProperty("birthday", u.birthday);
		o.addProperty("aboutMe", u.aboutMe);
		o.addProperty("photosCount", photosOf(u, viewer).size());
		o.addProperty("followersCount", follows.stream().filter(f -> f.to.equals(u.id)).count());
		o.addProperty("followingCount", follows.stream().filter(f -> f.from.equals(u.id)).count());
		o.addProperty("followID", followID);
		return o;
	}

	User user(JsonObject p) {
		User u = users.get(s(p, "userID"));
		if (u == null) throw new Fail("User Not Found");
		return u;
	}

	JsonObject profile(JsonObject p) {
		User v = viewer(p), u = user(p);
		JsonObject o = ok();
		o.addProperty("isFollow", follows(v, u));
		o.add("users", userJson(u, v, null));
		return o;
	}

	JsonObject search(JsonObject p) {
		String k = s(p, "keyword") == null ? "" : s(p, "keyword").trim().toLowerCase(Locale.ROOT);
		User v = viewer(p);
		List<User> found = users.values().stream().filter(u -> u.nickName.toLowerCase(Locale.ROOT).contains(k))
				.sorted(Comparator.comparing(u -> u.nickName.toLowerCase(Locale.ROOT))).collect(Collectors.toList());
		JsonObject o = ok();
		JsonArray a = new JsonArray();
		for (User u : page(found, u -> u.id, s(p, "endIndex"), n(p, "maxRecords", PAGE))) a.add(userJson(u, v, null));
		o.add("users", a);
		return o;
	}

	JsonObject followList(JsonObject p, boolean following) {
		User u = user(p), v = viewer(p);
		List<Follow> fs = new ArrayList<>();
		for (int k = follows.size() - 1; k >= 0; k--) {
			Follow f = follows.get(k);
			if ((following ? f.from : f.to).equals(u.id)) fs.add(f);
		}
		JsonObject o = ok();
		JsonArray a = new JsonArray();
		for (Follow f : page(fs, f -> f.id, s(p, "endIndex"), n(p, "maxRecords", PAGE)))
			a.add(userJson(users.get(following ? f.to : f.from), v, f.id));
		o.add("users", a);
		return o;
	}

	/** Follows the user, or unfollows when already following. */
	JsonObject follow(JsonObject p) {
		User me = auth(p), u = user(p);
		if (me == u) throw new Fail("You cannot follow yourself");
		if (!follows.removeIf(f -> f.from.equals(me.id) && f.to.equals(u.id))) {
			Follow f = new Follow();
			f.id = newId(); f.from = me.id; f.to = u.id; f.at = now();
			follows.add(f);
			notify(u, "FOLLOW", me, null, me.nickName + " started following you");
		}
		JsonObject o = ok();
		o.addProperty("followersCount", follows.stream().filter(f -> f.to.equals(u.id)).count());
		return o;
	}

	// ---------------------------------------------------------------- photos and feeds

	Photo photoByUnique(String uid) {
		for (Photo ph : photos.values()) if (ph.uniqueID.equals(uid)) return ph;
		return null;
	}
	Photo photo(JsonObject p) {
		Photo ph = photos.get(s(p, "photoID"));
		if (ph == null) throw new Fail("Photo Not Found");
		return ph;
	}

	boolean visible(Photo ph, User v) {
		User owner = users.get(ph.userId);
		if (v != null && flags.getOrDefault(ph.id, Set.of()).contains(v.id)) return false;
		if (v != null && v.id.equals(ph.userId)) return true;
		if (accountState(owner) == 2) return false;
		return ph.isPublic || follows(v, owner);
	}
	boolean listed(Photo ph, User v) { return ph.isPublic && visible(ph, v); }

	List<Photo> newestFirst(Predicate<Photo> keep) {
		List<Photo> l = photos.values().stream().filter(keep).collect(Collectors.toList());
		java.util.Collections.reverse(l);
		return l;
	}
	List<Photo> photosOf(User u, User v) { return newestFirst(ph -> ph.userId.equals(u.id) && visible(ph, v)); }

	JsonObject photoJson(Photo ph, User v) {
		JsonObject o = new JsonObject();
		o.addProperty("id", ph.id);
		o.addProperty("uniqueID", ph.uniqueID);
		o.add("user", userJson(users.get(ph.userId), v, null));
		o.addProperty("createdAt", date(ph.createdAt));
		o.addProperty("caption", ph.caption);
		o.addProperty("liked", v != null && likes.stream().anyMatch(l -> l.photoId.equals(ph.id) && l.userId.equals(v.id)));
		o.addProperty("likesCount", likes.stream().filter(l -> l.photoId.equals(ph.id)).count());
		o.addProperty("commentsCount", comments.stream().filter(c -> c.photoId.equals(ph.id)).count());
		o.addProperty("public", ph.isPublic);
		o.addProperty("place", ph.place);
		o.addProperty("address", ph.address);
		o.addProperty("countryCode", ph.countryCode);
		if (ph.lat != null && ph.lng != null) {
			JsonObject loc = new JsonObject();
			loc.addProperty("lat", ph.lat);
			loc.addProperty("lng", ph.lng);
			o.add("location", loc);
		}
		o.addProperty("frame", ph.frame);
		JsonArray tags = new JsonArray();
		for (String t : ph.tags) {
			JsonObject tag = new JsonObject();
			tag.addProperty("Id", tagIds.get(t));
			tag.addProperty("Label", t);
			tags.add(tag);
		}
		o.add("tags", tags);
		return o;
	}

	/** PhotosData: an empty page answers ERROR "Photos Not Found", which the app takes as the end. */
	JsonObject photoPage(List<Photo> all, JsonObject p, User v) {
		List<Photo> l = page(all, ph -> ph.id, s(p, "endIndex"), n(p, "maxRecords", PAGE));
		if (l.isEmpty()) throw new Fail("Photos Not Found");
		JsonObject o = ok();
		JsonArray a = new JsonArray();
		for (Photo ph : l) a.add(photoJson(ph, v));
		o.add("photos", a);
		return o;
	}

	JsonObject userPhotos(JsonObject p) {
		User v = viewer(p), u = user(p);
		return photoPage(photosOf(u, v), p, v);
	}

	JsonObject feedFollowing(JsonObject p) {
		User v = auth(p);
		return photoPage(newestFirst(ph -> (ph.userId.equals(v.id) || follows(v, users.get(ph.userId))) && visible(ph, v)), p, v);
	}

	JsonObject feedPopular(JsonObject p) {
		User v = viewer(p);
		List<Photo> l = new ArrayList<>();
		for (int k = popular.size() - 1; k >= 0; k--) {
			Photo ph = photos.get(popular.get(k));
			if (ph != null && listed(ph, v)) l.add(ph);
		}
		return photoPage(l, p, v);
	}

	/** By country code, or by public IP: photos posted from that IP or from the country seen for it. */
	JsonObject feedNearby(JsonObject p) {
		User v = viewer(p);
		String cc = s(p, "countryCode"), ip = s(p, "ip") == null ? null : s(p, "ip").trim();
		String country = !empty(cc) ? cc : ipCountry.get(ip);
		return photoPage(newestFirst(ph -> listed(ph, v) && ((country != null && country.equalsIgnoreCase(ph.countryCode))
				|| (empty(cc) && ip != null && ip.equals(ph.ip)))), p, v);
	}

	/**
	 * The upload: fields as PhotoShareActivity gathers them (sessionID, uniqueID, caption, public,
	 * postToFacebook, postToTwitter; optionally place/locationName, address/locationAddress, lat, lng,
	 * countryCode, frame, tags), the image as a file part, a raw image body or a base64 field.
	 */
	JsonObject postPhoto(JsonObject p, Map<String, byte[]> files, String ip) {
		User u = auth(p);
		byte[] img = null;
		for (String k : new String[] { "file", "photo", "image" }) if (img == null && files.containsKey(k)) img = files.get(k);
		if (img == null && !files.isEmpty()) img = files.values().iterator().next();
		for (String k : new String[] { "file", "photo", "image" })
			if (img == null && s(p, k) != null) try { img = java.util.Base64.getMimeDecoder().decode(s(p, k)); } catch (IllegalArgumentException e) { }
		if (img == null || img.length == 0) throw new Fail("No photo");
		byte[] thumb = Art.thumbnail(img);
		if (thumb == null) throw new Fail("Invalid photo");
		String uid = s(p, "uniqueID");
		if (empty(uid)) uid = u.id + Instant.now().toEpochMilli();
		if (photoByUnique(uid) != null) throw new Fail("Photo already posted");
		Photo ph = new Photo();
		ph.id = newId();
		ph.uniqueID = uid;
		ph.userId = u.id;
		ph.caption = s(p, "caption") == null ? "" : s(p, "caption");
		ph.isPublic = b(p, "public", true);
		ph.postToFacebook = b(p, "postToFacebook", false);
		ph.postToTwitter = b(p, "postToTwitter", false);
		ph.place = firstOf(p, "place", "locationName");
		ph.address = firstOf(p, "address", "locationAddress");
		ph.lat = d(p, "lat") != null ? d(p, "lat") : d(p, "latitude");
		ph.lng = d(p, "lng") != null ? d(p, "lng") : d(p, "longitude");
		ph.frame = s(p, "frame");
		ph.countryCode = s(p, "countryCode");
		if (ph.countryCode == null && ph.lat != null && ph.lng != null) {
			Venue near = nearest(ph.lat, ph.lng, 50);
			if (near != null) ph.countryCode = near.countryCode;
		}
		ph.ip = ip;
		if (ph.countryCode != null && ip != null) ipCountry.put(ip, ph.countryCode);
		String tags = s(p, "tags");
		if (tags != null) for (String t : tags.split("[,#\\s]+")) if (!t.isEmpty()) { tagIds.putIfAbsent(t, tagIds.size() + 1); ph.tags.add(t); }
		if (ph.place != null && ph.lat != null && ph.lng != null && venues.stream().noneMatch(x -> x.name.equalsIgnoreCase(ph.place)))
			addVenue(ph.place, ph.address, null, null, null, ph.countryCode, ph.lat, ph.lng);
		ph.createdAt = now();
		ph.image = img;
		ph.thumb = thumb;
		ph.type = Art.imageType(img);
		photos.put(ph.id, ph);
		JsonObject o = ok();
		o.addProperty("photoID", ph.id);
		o.addProperty("uniqueID", ph.uniqueID);
		return o;
	}
	static String firstOf(JsonObject p, String a, String b) { return s(p, a) != null ? s(p, a) : s(p, b); }

	/** Media of a photo by its uniqueID (also serves avatars and covers, which are photo ids). */
	synchronized byte[][] media(String uniqueID, boolean thumb) {
		Photo ph = photoByUnique(uniqueID);
		if (ph == null) return null;
		return new byte[][] { thumb ? ph.thumb : ph.image, (thumb ? "image/jpeg" : ph.type).getBytes(StandardCharsets.US_ASCII) };
	}

	// ---------------------------------------------------------------- likes, comments, moderation

	/** user.CommentData with the photo's counts and the viewer's liked flag. */
	JsonObject counts(Photo ph, User v) {
		JsonObject o = ok();
		o.addProperty("likesCount", likes.stream().filter(l -> l.photoId.equals(ph.id)).count());
		o.addProperty("commentsCount", comments.stream().filter(c -> c.photoId.equals(ph.id)).count());
		o.addProperty("liked", v != null && likes.stream().anyMatch(l -> l.photoId.equals(ph.id) && l.userId.equals(v.id)));
		return o;
	}

	JsonObject getLikes(JsonObject p) {
		Photo ph = photo(p);
		User v = viewer(p);
		List<Like> l = likes.stream().filter(x -> x.photoId.equals(ph.id)).collect(Collectors.toList());
		java.util.Collections.reverse(l);
		JsonObject o = counts(ph, v);
		JsonArray a = new JsonArray();
		for (Like x : page(l, x -> x.id, s(p, "endIndex"), n(p, "maxRecords", PAGE))) {
			JsonObject j = new JsonObject();
			j.addProperty("id", x.id);
			j.add("user", userJson(users.get(x.userId), v, null));
			a.add(j);
		}
		o.add("likes", a);
		return o;
	}

	JsonObject getComments(JsonObject p) {
		Photo ph = photo(p);
		User v = viewer(p);
		List<Comment> l = comments.stream().filter(x -> x.photoId.equals(ph.id)).collect(Collectors.toList());
		JsonObject o = counts(ph, v);
		JsonArray a = new JsonArray();
		for (Comment c : page(l, c -> c.id, s(p, "endIndex"), n(p, "maxRecords", PAGE))) {
			JsonObject j = new JsonObject();
			j.addProperty("id", c.id);
			j.addProperty("createdAt", date(c.at));
			j.addProperty("comment", c.text);
			j.addProperty("stickerID", c.stickerID);
			j.add("user", userJson(users.get(c.userId), v, null));
			a.add(j);
		}
		o.add("comments", a);
		return o;
	}

	/** "like": true likes, false unlikes; the answer carries the new liked flag and counts. */
	JsonObject like(JsonObject p) {
		User v = auth(p);
		Photo ph = photo(p);
		if (!visible(ph, v)) throw new Fail("Photo Not Found");
		boolean want = b(p, "like", true);
		boolean has = likes.stream().anyMatch(l -> l.photoId.equals(ph.id) && l.userId.equals(v.id));
		if (want && !has) {
			Like l = new Like();
			l.id = newId(); l.photoId = ph.id; l.userId = v.id; l.at = now();
			likes.add(l);
			notify(users.get(ph.userId), "LIKE", v, ph, v.nickName + " likes your photo");
		} else if (!want && has) {
			likes.removeIf(l -> l.photoId.equals(ph.id) && l.userId.equals(v.id));
		}
		return counts(ph, v);
	}

	JsonObject postComment(JsonObject p) {
		User v = auth(p);
		Photo ph = photo(p);
		if (!visible(ph, v)) throw new Fail("Photo Not Found");
		String text = s(p, "comment") == null ? "" : s(p, "comment").trim(), sticker = s(p, "stickerID");
		if (!empty(sticker) && stickerCats.stream().noneMatch(c -> c.stickers.stream().anyMatch(x -> x.id.equals(sticker))))
			throw new Fail("Sticker Not Found");
		if (text.isEmpty() && empty(sticker)) throw new Fail("Comment is empty");
		Comment c = new Comment();
		c.id = newId(); c.photoId = ph.id; c.userId = v.id; c.text = text; c.stickerID = empty(sticker) ? null : sticker; c.at = now();
		comments.add(c);
		notify(users.get(ph.userId), "COMMENT", v, ph, v.nickName + " commented: " + text);
		return counts(ph, v);
	}

	JsonObject flag(JsonObject p) {
		User v = auth(p);
		Photo ph = photo(p);
		if (v.id.equals(ph.userId)) throw new Fail("You cannot flag your own photo");
		flags.computeIfAbsent(ph.id, k -> new HashSet<>()).add(v.id);
		return ok();
	}

	JsonObject deletePhoto(JsonObject p) {
		User v = auth(p);
		Photo ph = photo(p);
		if (!v.id.equals(ph.userId)) throw new Fail("Not your photo");
		photos.remove(ph.id);
		likes.removeIf(l -> l.photoId.equals(ph.id));
		comments.removeIf(c -> c.photoId.equals(ph.id));
		popular.remove(ph.id);
		flags.remove(ph.id);
		return ok();
	}

	JsonObject popularEdit(JsonObject p, boolean add) {
		User v = auth(p);
		Photo ph = photo(p);
		if (!v.moderator) throw new Fail("Not allowed");
		popular.remove(ph.id);
		if (add) {
			if (!ph.isPublic) throw new Fail("Photo is private");
			popular.add(ph.id);
		}
		return counts(ph, v);
	}

	JsonObject details(JsonObject p) {
		User v = viewer(p);
		Photo ph = photo(p);
		if (!visible(ph, v)) throw new Fail("Photo Not Found");
		User owner = users.get(ph.userId);
		JsonObject o = counts(ph, v);
		o.add("users", userJson(owner, v, null));
		o.addProperty("photosCount", photosOf(owner, v).size());
		o.addProperty("createdAt", date(ph.createdAt));
		return o;
	}

	// ---------------------------------------------------------------- notifications

	void notify(User to, String type, User from, Photo ph, String message) {
		if (to == null || from == null || to == from) return;
		Note n = new Note();
		n.type = type; n.to = to.id; n.from = from.id; n.message = message; n.at = now();
		if (ph != null) { n.photoID = ph.id; n.uniqueID = ph.uniqueID; }
		notes.add(n);
	}

	/**
	 * The pushes waiting for a device push id (sent through updatePush), as the extras the app's
	 * push handler reads: type, userID, photoID, uniqueID, message. Each is handed out once per id,
	 * and only the kinds the user accepts (acceptPush of updatePush).
	 */
	synchronized List<Map<String, String>> pushesFor(String pushAddress) {
		List<Map<String, String>> out = new ArrayList<>();
		Set<String> owners = sessions.values().stream().filter(s -> pushAddress.equals(s.pushAddress)).map(s -> s.userId).collect(Collectors.toSet());
		for (Note n : notes) {
			if (!owners.contains(n.to) || !users.get(n.to).acceptPush.getOrDefault(n.type.toLowerCase(Locale.ROOT), true)
					|| !n.deliveredTo.add(pushAddress)) continue;
			Map<String, String> m = new LinkedHashMap<>();
			m.put("type", n.type);
			m.put("userID", n.from);
			if (n.photoID != null) { m.put("photoID", n.photoID); m.put("uniqueID", n.uniqueID); }
			m.put("message", n.message);
			out.add(m);
		}
		return out;
	}

	// ---------------------------------------------------------------- catalogues and places

	JsonObject stickers() {
		JsonObject o = ok();
		o.add("categories", gson.toJsonTree(stickerCats));
		return o;
	}

	/** supportColor "true" asks for every frame, otherwise the colourable ones are left out. */
	JsonObject frames(JsonObject p) {
		boolean all = b(p, "supportColor", false);
		List<FrameCat> cats = new ArrayList<>();
		for (FrameCat c : frameCats) {
			FrameCat k = new FrameCat();
			k.id = c.id; k.Caption = c.Caption;
			for (Frame f : c.frames) if (all || !f.supportColor) k.frames.add(f);
			if (!k.frames.isEmpty()) cats.add(k);
		}
		JsonObject o = ok();
		o.add("categories", gson.toJsonTree(cats));
		return o;
	}
	synchronized Frame frame(String id) {
		for (FrameCat c : frameCats) for (Frame f : c.frames) if (f.id.equals(id)) return f;
		return null;
	}

	Venue addVenue(String name, String address, String streetNumber, String city, String country, String countryCode, double lat, double lng) {
		Venue v = new Venue();
		v.id = newId(); v.name = name; v.streetName = address; v.streetNumber = streetNumber; v.city = city; v.country = country;
		v.countryCode = countryCode; v.lat = lat; v.lng = lng;
		venues.add(v);
		return v;
	}
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
	Venue nearest(double lat, double lng, double maxKm) {
		Venue best = null;
		for (Venue v : venues) if (km(lat, lng, v.lat, v.lng) <= maxKm && (best == null || km(lat, lng, v.lat, v.lng) < km(lat, lng, best.lat, best.lng))) best = v;
		return best;
	}

	/** VenueData: the venues nearest to lat/lng, nearest first, with their distance in metres. */
	JsonObject nearbyVenues(JsonObject p) {
		double lat = d(p, "lat") == null ? 0 : d(p, "lat"), lng = d(p, "lng") == null ? 0 : d(p, "lng");
		List<Venue> l = new ArrayList<>(venues);
		l.sort(Comparator.comparingDouble(v -> km(lat, lng, v.lat, v.lng)));
		JsonArray a = new JsonArray();
		for (Venue v : l.subList(0, Math.min(l.size(), PAGE))) {
			JsonObject j = new JsonObject(), loc = new JsonObject();
			j.addProperty("id", v.id);
			j.addProperty("name", v.name);
			String addr = v.streetName == null ? null : (v.streetName + (v.streetNumber == null ? "" : " " + v.streetNumber));
			loc.addProperty("address", addr);
			loc.addProperty("city", v.city);
			loc.addProperty("country", v.country);
			loc.addProperty("cc", v.countryCode);
			loc.addProperty("lat", v.lat);
			loc.addProperty("lng", v.lng);
			loc.addProperty("distance", Math.round(km(lat, lng, v.lat, v.lng) * 1000));
			j.add("location", loc);
			a.add(j);
		}
		JsonObject o = new JsonObject();
		o.addProperty("Count", a.size());
		o.add("VenueGroup", a);
		return o;
	}

	/** Reverse geocoding from the known venues: the address of the nearest one within 25 km. */
	JsonObject geocode(JsonObject p) {
		JsonObject o = new JsonObject();
		Double lat = d(p, "lat"), lng = d(p, "lng");
		Venue v = lat == null || lng == null ? null : nearest(lat, lng, 25);
		if (v != null) {
			o.addProperty("streetName", v.streetName);
			o.addProperty("streetNumber", v.streetNumber);
			o.addProperty("city", v.city);
			o.addProperty("country", v.country);
		}
		return o;
	}

	// ---------------------------------------------------------------- seed

	/** Frame slots as "x;y|x;y|x;y|x;y" (clockwise from top-left) for a cols x rows grid. */
	static List<String> grid(int cols, int rows, int gap) {
		List<String> l = new ArrayList<>();
		int w = (TARGET - gap * (cols + 1)) / cols, h = (TARGET - gap * (rows + 1)) / rows;
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++) {
				int x0 = gap + c * (w + gap), y0 = gap + r * (h + gap), x1 = x0 + w, y1 = y0 + h;
				l.add(x0 + ";" + y0 + "|" + x1 + ";" + y0 + "|" + x1 + ";" + y1 + "|" + x0 + ";" + y1);
			}
		return l;
	}
	Frame addFrame(FrameCat cat, String id, List<String> slots, String mask, boolean supportColor, String backgroundMode) {
		Frame f = new Frame();
		f.id = id; f.XYPairs = slots; f.supportColor = supportColor; f.backgroundMode = backgroundMode;
		if (mask != null) {
			f.masks = new ArrayList<>();
			for (String s : slots) {
				String[] a = s.split("\\|")[0].split(";"), b = s.split("\\|")[2].split(";");
				f.masks.add(mask + "_" + (Integer.parseInt(b[0]) - Integer.parseInt(a[0])) + "x" + (Integer.parseInt(b[1]) - Integer.parseInt(a[1])));
			}
		}
		cat.frames.add(f);
		return f;
	}

	/**
	 * Demo content for the start class, made through the same calls the API uses: a moderator, two
	 * members who follow, like and comment, photos drawn in code, the catalogues and a few venues.
	 */
	synchronized void seed() {
		String[][] stickerSets = { { "faces", "Faces", "smile", "wink", "laugh" }, { "signs", "Signs", "heart", "star", "arrow" } };
		for (String[] set : stickerSets) {
			StickerCat c = new StickerCat();
			c.id = set[0]; c.Caption = set[1];
			for (int k = 2; k < set.length; k++) c.stickers.add(new StickerRef(set[0] + "_" + set[k]));
			stickerCats.add(c);
		}
		FrameCat single = new FrameCat(), multi = new FrameCat(), shaped = new FrameCat();
		single.id = "single"; single.Caption = "Single";
		multi.id = "multi"; multi.Caption = "Collage";
		shaped.id = "shaped"; shaped.Caption = "Shapes";
		addFrame(single, "plain", grid(1, 1, 20), null, true, null);
		Frame dated = addFrame(single, "dated", grid(1, 1, 40), null, false, null);
		TextRec t = new TextRec();
		t.type = "LONGDATE"; t.x = TARGET / 2; t.y = TARGET - 20; t.width = TARGET / 2; t.fixed = true; t.font = "lobster.ttf";
		TextRec place = new TextRec();
		place.type = "PLACE"; place.defaultText = "Somewhere"; place.x = TARGET / 2; place.y = 20; place.width = TARGET / 2;
		dated.texts = Arrays.asList(t, place);
		PlacedSticker ps = new PlacedSticker();
		ps.id = "signs_heart"; ps.width = 96; ps.x = TARGET - 70; ps.y = 70;
		dated.stickers = List.of(ps);
		ShapeRec sh = new ShapeRec();
		sh.id = "ribbon"; sh.color = String.valueOf(0xFFC107); sh.width = 200; sh.height = 40; sh.x = 120; sh.y = TARGET - 20; sh.fixed = true;
		dated.shapes = List.of(sh);
		addFrame(multi, "duo", grid(2, 1, 16), null, true, null);
		addFrame(multi, "quad", grid(2, 2, 16), null, false, null);
		addFrame(shaped, "circle", grid(1, 1, 40), "circle", false, "blur");
		addFrame(shaped, "rounded", grid(1, 2, 24), "rounded", false, "blur");
		frameCats.addAll(List.of(single, multi, shaped));

		addVenue("Harbour Cafe", "Quay Street", "12", "Portsmouth", "United Kingdom", "GB", 50.7989, -1.1060);
		addVenue("City Library", "Guildhall Walk", "1", "Portsmouth", "United Kingdom", "GB", 50.7975, -1.0914);
		addVenue("Central Park Kiosk", "Park Road", "5", "Portsmouth", "United Kingdom", "GB", 50.8003, -1.0985);

		User mod = createUser(MODERATOR_ID, "PicStory Editor", "editor@picstory.example", "editor123");
		mod.moderator = true;
		String modS = login(creds("editor@picstory.example", "editor123")).get("sessionID").getAsString();
		String ana = register(account("Ana Lens", "ana@picstory.example", "ana12345")).get("sessionID").getAsString();
		String ben = register(account("Ben Shutter", "ben@picstory.example", "ben12345")).get("sessionID").getAsString();
		follow(withSession(ben, "userID", users.get(sessions.get(ana).userId).id));
		follow(withSession(ana, "userID", users.get(sessions.get(ben).userId).id));
		String[][] posts = { { ana, "Morning at the harbour", "Harbour Cafe", "50.7989", "-1.1060", "sea,morning", "Quay Street 12" },
				{ ben, "Books and rain", "City Library", "50.7975", "-1.0914", "books", "Guildhall Walk 1" },
				{ ana, "Picnic in the park", "Central Park Kiosk", "50.8003", "-1.0985", "park,summer", "Park Road 5" },
				{ ben, "Sunset walk", null, null, null, "sunset", null } };
		List<String> ids = new ArrayList<>();
		int k = 0;
		for (String[] post : posts) {
			JsonObject p = withSession(post[0], "caption", post[1]);
			p.addProperty("uniqueID", sessions.get(post[0]).userId + (1700000000000L + k));
			p.addProperty("public", "true");
			if (post[2] != null) {
				p.addProperty("locationName", post[2]);
				p.addProperty("locationAddress", post[6]);
				p.addProperty("lat", post[3]);
				p.addProperty("lng", post[4]);
			}
			p.addProperty("tags", post[5]);
			p.addProperty("frame", k % 2 == 0 ? "plain" : "duo");
			ids.add(postPhoto(p, Map.of("file", Art.demoPhoto(k++)), "127.0.0.1").get("photoID").getAsString());
		}
		like(withSession(ben, "photoID", ids.get(0)));
		like(withSession(ana, "photoID", ids.get(1)));
		JsonObject c = withSession(ben, "photoID", ids.get(0));
		c.addProperty("comment", "Lovely light!");
		postComment(c);
		c = withSession(ana, "photoID", ids.get(1));
		c.addProperty("comment", "");
		c.addProperty("stickerID", "faces_smile");
		postComment(c);
		popularEdit(withSession(modS, "photoID", ids.get(0)), true);
		popularEdit(withSession(modS, "photoID", ids.get(2)), true);
		popularEdit(withSession(modS, "photoID", ids.get(3)), true);
	}
	static JsonObject creds(String email, String pwd) {
		JsonObject o = new JsonObject();
		o.addProperty("email", email);
		o.addProperty("password", pwd);
		return o;
	}
	static JsonObject account(String nick, String email, String pwd) { JsonObject o = creds(email, pwd); o.addProperty("nickName", nick); return o; }
	static JsonObject withSession(String sid, String k, String v) {
		JsonObject o = new JsonObject();
		o.addProperty("sessionID", sid);
		o.addProperty(k, v);
		return o;
	}
}
