// Stands in for the app's backend API server (its data and the answers built from it); written from the app's calls.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

import javax.imageio.ImageIO;

/** The server's memory. Every field is public so that tests can read what the app stored. */
public class Store {
	public static final String BASE = "/zher-web-api/";

	/** customerCode (the e-mail typed at sign-up) -> {customerCode, customerName, password, loginToken, picUrl, signature, sex, birthday, city, email, cellPhone, createdTime} */
	public final Map<String, JsonObject> customers = new LinkedHashMap<String, JsonObject>();
	/** follower's customerCode -> the customerCodes he follows, in following order */
	public final Map<String, Set<String>> follows = new LinkedHashMap<String, Set<String>>();
	/** aggregateCode -> gather {id, aggregateCode, aggregateName, aggregateDesc, password, aggregateType, classificationCode, classificationName, picUrl, createdBy, createdTime} */
	public final Map<String, JsonObject> aggregates = new LinkedHashMap<String, JsonObject>();
	/** aggregateCode -> (member's customerCode -> "Enabled", or "Disabled" when the owner muted him), in joining order */
	public final Map<String, Map<String, String>> memberships = new HashMap<String, Map<String, String>>();
	/** uploaded, not yet published picture id -> {id, picUrl, width, length, picType, customerCode} */
	public final Map<String, JsonObject> uploads = new LinkedHashMap<String, JsonObject>();
	/** picID -> {id, customerCode, aggregateCode, picUrl, pictureDesc, width, length, createdTime, masked, lables:[{lableDesc, xCoordinate, yCoordinate, lableType, url}]} */
	public final Map<String, JsonObject> pictures = new LinkedHashMap<String, JsonObject>();
	/** picID -> customerCodes who praised the picture */
	public final Map<String, Set<String>> praises = new HashMap<String, Set<String>>();
	/** customerCode -> picIDs he collected, in collecting order */
	public final Map<String, Set<String>> collections = new HashMap<String, Set<String>>();
	/** barrage (comment) id -> {id, picID, formCustomerCode, formCustomerName, message, picMessID (the comment replied to, or ""), createdTime} */
	public final Map<String, JsonObject> barrages = new LinkedHashMap<String, JsonObject>();
	/** barrage id -> customerCodes who praised it */
	public final Map<String, Set<String>> barragePraises = new HashMap<String, Set<String>>();
	/** reported comments: {picMessID, content, customerCode, createdTime} */
	public final List<JsonObject> reports = new ArrayList<JsonObject>();
	/** private messages: {id, formCustomerCode, formCustomerName, toCustomerCode, toCustomerName, message, picurl, createdTime} */
	public final List<JsonObject> messages = new ArrayList<JsonObject>();
	/** customerCode -> the classifications he chose as hobbies */
	public final Map<String, List<JsonObject>> hobbies = new HashMap<String, List<JsonObject>>();
	/** feedback (invoice/addInvoice): the request body plus customerCode and createdTime */
	public final List<JsonObject> feedback = new ArrayList<JsonObject>();
	/** mails that sendmail would have sent (there is no mail server): {to, customerCode, subject, content} */
	public final List<JsonObject> mails = new ArrayList<JsonObject>();
	/** served files, name -> bytes: uploads, the generated label images and default head, the offered apk */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** settings.json: classifications, staticLables, autoLables, defaultHead, version */
	public final JsonObject settings;

	private int seq;
	/** Host header of the request being answered: the base of every URL handed out */
	protected String host;

	public Store() {
		settings = JsonParser.parseReader(new InputStreamReader(Store.class.getResourceAsStream("settings.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement e : settings.getAsJsonArray("autoLables")) {
			JsonObject l = e.getAsJsonObject();
			files.put("lable_" + s(l, "name") + ".gif", image("gif", 48, s(l, "color")));
		}
		files.put("head_default.png", image("png", 64, s(settings, "defaultHead")));
		JsonObject v = settings.getAsJsonObject("version");
		files.put(s(v, "apk"), ("placeholder package " + s(v, "versionNo")).getBytes(StandardCharsets.UTF_8));
	}

	/** a square of one colour (RRGGBB) as PNG or GIF bytes */
	static byte[] image(String format, int side, String rgb) {
		BufferedImage img = new BufferedImage(side, side, "gif".equals(format) ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < side; x++) for (int y = 0; y < side; y++) img.setRGB(x, y, Integer.parseInt(rgb, 16));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, format, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	/** {width, height} of an uploaded image; 100x100 when it can't be decoded */
	static int[] size(byte[] bytes) {
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
			if (img != null) return new int[] { img.getWidth(), img.getHeight() };
		} catch (Exception e) {
			// not an image ImageIO reads
		}
		return new int[] { 100, 100 };
	}

	String id() {
		return String.valueOf(++seq);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	String url(String file) {
		return "http://" + host + BASE + "files/" + file;
	}

	/** a key's value as text, "" when missing */
	static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static int n(JsonObject o, String k, int def) {
		try {
			return (int) Double.parseDouble(s(o, k).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	Set<String> following(String code) {
		Set<String> f = follows.get(code);
		return f == null ? Collections.<String>emptySet() : f;
	}

	List<String> fans(String code) {
		List<String> l = new ArrayList<String>();
		for (Map.Entry<String, Set<String>> e : follows.entrySet()) if (e.getValue().contains(code)) l.add(e.getKey());
		return l;
	}

	Map<String, String> members(String aggregateCode) {
		Map<String, String> m = memberships.get(aggregateCode);
		return m == null ? Collections.<String, String>emptyMap() : m;
	}

	static <T> Set<T> of(Map<String, Set<T>> m, String k) {
		Set<T> s = m.get(k);
		if (s == null) m.put(k, s = new LinkedHashSet<T>());
		return s;
	}

	String headUrl(String code) {
		String u = s(customers.get(code), "picUrl");
		return u.isEmpty() ? url("head_default.png") : u;
	}

	/** a user as the app's User class reads it; attentionFlag tells whether the viewer follows him */
	JsonObject user(String code, String viewer) {
		JsonObject c = customers.get(code), u = new JsonObject();
		for (String k : new String[] { "customerCode", "customerName", "signature", "sex", "birthday", "city", "email", "cellPhone" })
			u.addProperty(k, s(c, k));
		u.addProperty("picUrl", headUrl(code));
		u.addProperty("fansCount", String.valueOf(fans(code).size()));
		u.addProperty("attentionCount", String.valueOf(following(code).size()));
		u.addProperty("attentionFlag", viewer != null && following(viewer).contains(code));
		return u;
	}

	/** a gather with its member count, creator's name and whether the viewer joined it */
	JsonObject gather(JsonObject g, String viewer) {
		JsonObject o = g.deepCopy();
		o.remove("password");
		Map<String, String> m = members(s(g, "aggregateCode"));
		o.addProperty("personCount", m.size());
		o.addProperty("createdName", s(customers.get(s(g, "createdBy")), "customerName"));
		o.addProperty("hasJoinedFlag", viewer != null && m.containsKey(viewer) ? "Y" : "N");
		return o;
	}

	/** a picture with its owner, gather, praise count and the viewer's praise/collect flags */
	JsonObject picture(JsonObject p, String viewer) {
		JsonObject o = p.deepCopy();
		o.remove("lables");
		o.remove("masked");
		String id = s(p, "id"), owner = s(p, "customerCode");
		o.addProperty("customerName", s(customers.get(owner), "customerName"));
		o.addProperty("ownerUrl", headUrl(owner));
		o.addProperty("aggregateName", s(aggregates.get(s(p, "aggregateCode")), "aggregateName"));
		o.addProperty("praiseAcount", of(praises, id).size());
		o.addProperty("isRecommend", "N");
		o.addProperty("hasPraisedFlag", viewer != null && of(praises, id).contains(viewer) ? "Y" : "N");
		o.addProperty("hasColleFlag", viewer != null && of(collections, viewer).contains(id) ? "Y" : "N");
		return o;
	}

	JsonObject barrage(JsonObject b) {
		JsonObject o = b.deepCopy();
		o.addProperty("praiseCount", of(barragePraises, s(b, "id")).size());
		return o;
	}

	/** one page of a list: body pageSize (default: all) and currentPage (1-based) or startRecords */
	static JsonObject page(List<JsonObject> all, JsonObject body) {
		int size = Math.max(1, n(body, "pageSize", Math.max(1, all.size())));
		int now = body.has("startRecords") ? n(body, "startRecords", 0) / size + 1 : Math.max(1, n(body, "currentPage", 1));
		JsonArray list = new JsonArray();
		for (int i = (now - 1) * size; i < Math.min(all.size(), now * size); i++) list.add(all.get(i));
		JsonObject d = new JsonObject();
		d.addProperty("pageCount", (all.size() + size - 1) / size);
		d.addProperty("pageNow", now);
		d.addProperty("count", all.size());
		d.add("List", list);
		return d;
	}

	/** newest first (ids grow) */
	static final Comparator<JsonObject> NEWEST = new Comparator<JsonObject>() {
		public int compare(JsonObject a, JsonObject b) {
			return Integer.parseInt(s(b, "id")) - Integer.parseInt(s(a, "id"));
		}
	};
}
