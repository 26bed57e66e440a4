/*
 * handle first matches the fixed paths, then reads the rest as /proadtive/<kind>/<name>. imp and
 * beacon need a request id made by ad. click takes either a request id or a campaign id, and
 * creative and zip redraw their images from the size parsed out of the name. handle is
 * synchronized and reaches ad and report, so the maps and the id counter change one call at a
 * time.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the ad network the ad library (com.lanlano.ad) talks to: /proadtive/ad/get answers
 * {"AdBanners":[...]} in the shape AdManager and AdData parse, built from the request's banner type,
 * size and placement (none when the request names no app); the creatives (images and campaign zips) are served
 * from here too. A campaign stays the same for the same banner type and size, so its zip can be
 * cached. Impressions, engagements, beacons, zip downloads, install referrers and device push
 * addresses are recorded in memory and listed at /proadtive/report.
 */
final class AdNetwork {
	static final class Served { String type; int width, height; int impressions, engagements, beacons; }

	final Map<String, Served> requests = new LinkedHashMap<>();
	final Map<String, String> pushAddresses = new HashMap<>();
	final Map<String, Integer> zips = new HashMap<>();
	final JsonArray referrals = new JsonArray();
	private long seq;

	/** Body and content type for a /proadtive/ path, or null when there is none. */
	synchronized Object[] handle(String path, JsonObject p, String base) {
		if (path.equals("/proadtive/ad/get")) return json(ad(p, base));
		if (path.equals("/proadtive/pushad/pushaddress")) {
			String device = !Store.empty(Store.s(p, "deviceId")) ? Store.s(p, "deviceId") : Store.s(p, "secureId");
			JsonObject o = new JsonObject();
			if (device == null || Store.empty(Store.s(p, "pushAddress"))) {
				o.addProperty("status", "ERROR");
				o.addProperty("errorMessage", "Missing device or push address");
			} else {
				pushAddresses.put(device, Store.s(p, "pushAddress"));
				o.addProperty("status", "OK");
			}
			return json(o);
		}
		if (path.equals("/proadtive/beacon")) {
			JsonObject r = new JsonObject();
			r.addProperty("id", Store.s(p, "id"));
			r.addProperty("referer", Store.s(p, "referer"));
			referrals.add(r);
			return text("OK", "text/plain");
		}
		if (path.equals("/proadtive/report")) return json(report());
		String[] part = path.split("/");
		if (part.length != 4) return null;
		String name = part[3];
		Served s = requests.get(name.contains("_") ? name.substring(0, name.lastIndexOf('_')) : name);
		switch (part[2]) {
		case "imp": if (s == null) return null; s.impressions++; return text("OK", "text/plain");
		case "beacon": if (s == null) return null; s.beacons++; return text("OK", "text/plain");
		case "click":
			// a request id counts an engagement; a campaign id (the link inside a campaign zip) only shows the page
			if (s == null && size(name) == null) return null;
			if (s != null) s.engagements++;
			return text("<html><body><h1>Advertiser page</h1><p>" + (s != null ? s.type + " ad, " + s.width + "x" + s.height : name) + "</p></body></html>", "text/html");
		case "creative": {
			int[] wh = size(name.replace(".png", ""));
			return wh == null ? null : new Object[] { Art.shape(name, wh[0], wh[1], "png"), "image/png" };
		}
		case "zip": {
			String id = name.replace(".zip", "");
			int[] wh = size(id);
			if (wh == null) return null;
			zips.merge(id, 1, Integer::sum);
			return new Object[] { zip(id, wh, base), "application/zip" };
		}
		default: return null;
		}
	}

	/** Campaign ids are "c<banner type>_<width>x<height>", so their creatives can be drawn again. */
	static int[] size(String campaign) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(".*_(\\d+)x(\\d+)").matcher(campaign);
		return m.matches() ? new int[] { Math.min(2048, Integer.parseInt(m.group(1))), Math.min(2048, Integer.parseInt(m.group(2))) } : null;
	}

	JsonObject ad(JsonObject p, String base) {
		String type = Store.s(p, "bannerType") == null ? "R" : Store.s(p, "bannerType");
		int w = clamp(Store.n(p, "bannerWidth", 320)), h = clamp(Store.n(p, "bannerHeight", 50));
		if (type.equals("F")) { w = clamp(Math.min(w, h) / 3); h = w; }
		JsonObject o = new JsonObject();
		JsonArray banners = new JsonArray();
		o.add("AdBanners", banners);
		if (Store.empty(Store.s(p, "appId"))) return o;
		Served s = new Served();
		s.type = type; s.width = w; s.height = h;
		String req = "r" + (++seq);
		requests.put(req, s);
		String campaign = "c" + type + "_" + w + "x" + h;
		JsonObject a = new JsonObject();
		a.addProperty("AdId", seq);
		a.addProperty("AdRequestId", req);
		a.addProperty("CampaignId", campaign);
		a.addProperty("Expiry", Instant.now().toEpochMilli() + 24L * 3600 * 1000);
		a.addProperty("ImpUrl", base + "/proadtive/imp/" + req);
		a.addProperty("EngUrl", base + "/proadtive/click/" + req);
		JsonArray beacons = new JsonArray();
		beacons.add(base + "/proadtive/beacon/" + req);
		a.add("Beacons", beacons);
		a.addProperty("CampaignMessage", "PicStory sponsor " + w + "x" + h);
		String creative = base + "/proadtive/creative/" + campaign + ".png";
		switch (type) {
		case "I":
			a.addProperty("AdType", "INTERSTITIAL");
			a.addProperty("Interstitial", "<a href=\"" + base + "/proadtive/click/" + req + "\"><img src=\"" + creative + "\" width=\"100%\"/></a>");
			// a placed interstitial comes as a campaign zip, which the library opens full screen
			if (!Store.empty(Store.s(p, "placementId"))) a.addProperty("Zip", base + "/proadtive/zip/" + campaign + ".zip");
			break;
		case "C": case "H": case "F": case "L":
			a.addProperty("AdType", type.equals("C") ? "CUSTOM" : type.equals("H") ? "HTML" : type.equals("F") ? "FLOATING" : "LOCATION");
			a.addProperty("Zip", base + "/proadtive/zip/" + campaign + ".zip");
			a.addProperty("Banner", "banner.png");
			if (type.equals("F")) {
				a.addProperty("Start", "LEFT_TOP");
				JsonArray steps = new JsonArray();
				for (String to : new String[] { "RIGHT_MIDDLE", "CENTER_BOTTOM" }) {
					JsonObject st = new JsonObject();
					st.addProperty("To", to);
					st.addProperty("Interval", 2);
					steps.add(st);
				}
				a.add("Steps", steps);
				a.addProperty("DismissAfter", 3);
			}
			if (type.equals("L")) {
				JsonArray locs = new JsonArray();
				JsonObject loc = new JsonObject();
				Double lat = Store.d(p, "lat"), lng = Store.d(p, "lng");
				loc.addProperty("lat", lat == null ? 0 : lat);
				loc.addProperty("lng", lng == null ? 0 : lng);
				loc.addProperty("radius", 500);
				loc.addProperty("startTime", "0000");
				loc.addProperty("endTime", "2400");
				locs.add(loc);
				a.add("Locations", locs);
			}
			break;
		default:
			a.addProperty("AdType", "BANNER");
			a.addProperty("BannerUrl", creative);
			a.addProperty("EngagementDetail", base + "/proadtive/click/" + req);
		}
		banners.add(a);
		return o;
	}

	/** What was served and hit: per request id its type, size and counts; zip downloads per campaign; referrers; push addresses. */
	JsonObject report() {
		JsonObject o = new JsonObject(), r = new JsonObject(), z = new JsonObject(), pa = new JsonObject();
		requests.forEach((id, s) -> r.add(id, StubServer.GSON.toJsonTree(s)));
		zips.forEach(z::addProperty);
		pushAddresses.forEach(pa::addProperty);
		o.add("requests", r);
		o.add("zips", z);
		o.add("referrals", referrals.deepCopy());
		o.add("pushAddresses", pa);
		return o;
	}
	static int clamp(int v) { return Math.max(1, Math.min(2048, v)); }

	/** A campaign zip: index.html linking to the advertiser page, and banner.png. */
	static byte[] zip(String campaign, int[] wh, String base) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(out)) {
				z.putNextEntry(new ZipEntry("index.html"));
				z.write(("<html><body style=\"margin:0\"><a href=\"" + base + "/proadtive/click/" + campaign
						+ "\"><img src=\"banner.png\" width=\"100%\"/></a></body></html>").getBytes(StandardCharsets.UTF_8));
				z.closeEntry();
				z.putNextEntry(new ZipEntry("banner.png"));
				z.write(Art.shape(campaign, wh[0], wh[1], "png"));
				z.closeEntry();
			}
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Object[] json(JsonObject o) { return text(StubServer.GSON.toJson(o), "application/json; charset=utf-8"); }
	static Object[] text(String s, String type) { return new Object[] { s.getBytes(StandardCharsets.UTF_8), type }; }
}
