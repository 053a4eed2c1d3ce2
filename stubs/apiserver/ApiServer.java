// Stands in for the app's backend API server (Constants.SERVICE_URL); written from the app's calls, in memory.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Answers POST /zher-web-api/module/action.do (form field params = {"head":{..},"body":{..}}, or a multipart form)
 * with {"Code":"0","Data":..} or a refusal {"Code":"-1","Data":"message"}; GET /zher-web-api/files/name serves stored files.
 */
public class ApiServer extends Store {
	private HttpServer http;

	/** starts on 127.0.0.1:port (0 = a free port) */
	public static ApiServer start(int port) {
		final ApiServer s = new ApiServer();
		try {
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		s.http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				s.handle(ex);
			}
		});
		s.http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getPort());
	}

	/** a refusal: answered as Code "-1" with the message in Data */
	static class Refuse extends RuntimeException {
		Refuse(String msg) {
			super(msg);
		}
	}

	/** a parsed request: head and body of params, or the multipart/form fields as body (head then holds customerCode, token) */
	static class Req {
		JsonObject head = new JsonObject(), body = new JsonObject();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		Map<String, String> fileNames = new HashMap<String, String>();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), type = "application/json;charset=UTF-8";
		host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) host = "127.0.0.1:" + getPort();
		byte[] out = null;
		int status = 200;
		if (path.startsWith(BASE + "files/")) {
			String name = path.substring(BASE.length() + 6);
			out = files.get(name);
			type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : name.endsWith(".apk")
					? "application/vnd.android.package-archive" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
		} else if (path.startsWith(BASE) && path.endsWith(".do")) {
			JsonObject res;
			try {
				res = call(path.substring(BASE.length(), path.length() - 3), parse(ex));
			} catch (Refuse e) {
				res = fail(e.getMessage());
			}
			if (res != null) out = res.toString().getBytes(StandardCharsets.UTF_8);
		}
		if (out == null) {
			status = 404;
			out = fail("接口不存在").toString().getBytes(StandardCharsets.UTF_8);
			type = "application/json;charset=UTF-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** reads a url-encoded or multipart body; the field params holds the JSON head and body */
	private Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		byte[] raw = ex.getRequestBody().readAllBytes();
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (ct.startsWith("multipart/form-data")) {
			String text = new String(raw, StandardCharsets.ISO_8859_1);
			for (String part : text.split("--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""))) {
				int h = part.indexOf("\r\n\r\n"), n = part.indexOf("name=\"");
				if (h < 0 || n < 0 || n > h) continue;
				String name = part.substring(n + 6, part.indexOf('"', n + 6));
				byte[] value = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				int f = part.indexOf("filename=\"");
				if (f >= 0 && f < h) {
					r.files.put(name, value);
					r.fileNames.put(name, part.substring(f + 10, part.indexOf('"', f + 10)));
				} else {
					fields.put(name, new String(value, StandardCharsets.UTF_8));
				}
			}
		} else {
			for (String kv : new String(raw, StandardCharsets.UTF_8).split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) fields.put(URLDecoder.decode(kv.substring(0, i), "UTF-8").trim(), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
		if (fields.containsKey("params")) {
			JsonObject p = JsonParser.parseString(fields.get("params")).getAsJsonObject();
			if (p.get("head") instanceof JsonObject) r.head = p.getAsJsonObject("head");
			if (p.get("body") instanceof JsonObject) r.body = p.getAsJsonObject("body");
		} else {
			for (Map.Entry<String, String> e : fields.entrySet()) r.body.addProperty(e.getKey(), e.getValue());
			r.head.addProperty("customerCode", s(r.body, "customerCode"));
			r.head.addProperty("token", s(r.body, "token"));
		}
		return r;
	}

	static JsonObject ok(Object data) {
		JsonObject o = new JsonObject();
		o.addProperty("Code", "0");
		if (data instanceof JsonElement) o.add("Data", (JsonElement) data);
		else o.addProperty("Data", String.valueOf(data));
		return o;
	}

	static JsonObject fail(String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("Code", "-1");
		o.addProperty("Data", msg);
		return o;
	}

	/** the logged-in caller (head customerCode with the token log-in issued), or null */
	String viewer(Req r) {
		String code = s(r.head, "customerCode"), token = s(r.head, "token");
		return customers.containsKey(code) && !token.isEmpty() && token.equals(s(customers.get(code), "loginToken")) ? code : null;
	}

	String login(Req r) {
		String v = viewer(r);
		if (v == null) throw new Refuse("请先登录");
		return v;
	}

	/** the user a list is about: body customerCode, else the caller */
	String who(Req r) {
		String c = s(r.body, "customerCode");
		return c.isEmpty() ? login(r) : c;
	}

	JsonObject pic(JsonObject b) {
		JsonObject p = pictures.get(s(b, "picID"));
		if (p == null) throw new Refuse("图片不存在");
		return p;
	}

	JsonObject agg(String code) {
		JsonObject g = aggregates.get(code);
		if (g == null) throw new Refuse("派对不存在");
		return g;
	}

	/** the gather in body aggregateCode, which the caller must have created */
	JsonObject own(JsonObject b, String me) {
		JsonObject g = agg(s(b, "aggregateCode"));
		if (!me.equals(s(g, "createdBy"))) throw new Refuse("只有派对创建者才能进行此操作");
		return g;
	}

	/** stores the uploaded form field file and gives its served name */
	String saveFile(Req r) {
		byte[] f = r.files.get("file");
		if (f == null) throw new Refuse("请选择要上传的图片");
		String n = r.fileNames.get("file"), name = id() + (n.lastIndexOf('.') >= 0 ? n.substring(n.lastIndexOf('.')).toLowerCase() : ".jpg");
		files.put(name, f);
		return name;
	}

	/** a body value sent as a JSON array or as a comma-separated text */
	static List<String> list(JsonObject b, String k) {
		List<String> l = new ArrayList<String>();
		if (b.get(k) instanceof JsonArray) for (JsonElement e : b.getAsJsonArray(k)) l.add(e.getAsString());
		else for (String x : s(b, k).split(",")) if (!x.trim().isEmpty()) l.add(x.trim());
		return l;
	}

	String text(JsonObject b, String k, String emptyMsg) {
		String t = s(b, k).trim();
		if (t.isEmpty()) throw new Refuse(emptyMsg);
		return t;
	}

	List<JsonObject> gathers(String viewer, String nameFilter) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject g : aggregates.values())
			if (s(g, "aggregateName").toLowerCase().contains(nameFilter.trim().toLowerCase())) l.add(gather(g, viewer));
		Collections.sort(l, NEWEST);
		return l;
	}

	List<JsonObject> classifications() {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonElement e : settings.getAsJsonArray("classifications")) {
			JsonObject c = e.getAsJsonObject().deepCopy();
			c.addProperty("classificationname", s(c, "classificationName"));
			l.add(c);
		}
		return l;
	}

	JsonObject chat(JsonObject m) {
		JsonObject o = m.deepCopy();
		o.addProperty("customerCode", s(m, "formCustomerCode"));
		o.addProperty("customerName", s(customers.get(s(m, "formCustomerCode")), "customerName"));
		o.addProperty("url", headUrl(s(m, "formCustomerCode")));
		return o;
	}

	private JsonObject call(String api, Req r) {
		final JsonObject b = r.body;
		String me;
		List<JsonObject> l = new ArrayList<JsonObject>();
		switch (api) {
		// ---- customer ----
		case "customer/customerRegist": {
			String code = text(b, "customerCode", "账号不能为空"), name = s(b, "customerName").trim();
			text(b, "password", "密码不能为空");
			if (customers.containsKey(code)) throw new Refuse("该账号已被注册");
			for (JsonObject c : customers.values()) if (!name.isEmpty() && name.equals(s(c, "customerName"))) throw new Refuse("该昵称已被使用");
			JsonObject c = new JsonObject();
			c.addProperty("customerCode", code);
			c.addProperty("customerName", name);
			c.addProperty("password", s(b, "password"));
			c.addProperty("sex", s(b, "sex"));
			c.addProperty("email", code.contains("@") ? code : "");
			c.addProperty("createdTime", now());
			customers.put(code, c);
			JsonObject d = new JsonObject();
			d.addProperty("customerCode", code);
			d.addProperty("customerName", name);
			d.addProperty("customerType", "Normal");
			d.addProperty("status", "Active");
			return ok(d);
		}
		case "customer/getCustomerInfo": {
			JsonObject c = customers.get(s(b, "customerCode").trim());
			if (c == null) throw new Refuse("账号不存在");
			if (!s(c, "password").equals(s(b, "password"))) throw new Refuse("密码错误");
			c.addProperty("loginToken", UUID.randomUUID().toString());
			JsonObject u = user(s(c, "customerCode"), null);
			u.addProperty("loginToken", s(c, "loginToken"));
			return ok(u);
		}
		case "customer/autoLogin": {
			JsonObject c = customers.get(s(b, "customerCode"));
			if (c == null || s(b, "token").isEmpty() || !s(b, "token").equals(s(c, "loginToken"))) throw new Refuse("登录已失效，请重新登录");
			JsonObject u = user(s(c, "customerCode"), null);
			u.addProperty("loginToken", s(c, "loginToken"));
			return ok(u);
		}
		case "customer/updateCustomerPassword": {
			JsonObject c = customers.get(login(r));
			if (b.has("oldPassword") && !s(b, "oldPassword").equals(s(c, "password"))) throw new Refuse("原密码错误");
			c.addProperty("password", text(b, b.has("newPassword") ? "newPassword" : "password", "密码不能为空"));
			return ok("密码修改成功");
		}
		case "customer/updateCustomerInfo": {
			me = login(r);
			JsonObject c = customers.get(me);
			for (JsonObject o : customers.values())
				if (o != c && b.has("customerName") && s(b, "customerName").equals(s(o, "customerName"))) throw new Refuse("该昵称已被使用");
			for (String k : new String[] { "customerName", "signature", "birthday", "sex", "email", "city" }) if (b.has(k)) c.addProperty(k, s(b, k));
			if (b.has("cellphone")) c.addProperty("cellPhone", s(b, "cellphone"));
			return ok("修改成功");
		}
		case "customer/updateCustomerHeadPic": {
			JsonObject c = customers.get(login(r));
			c.addProperty("picUrl", url(saveFile(r)));
			return ok(s(c, "picUrl"));
		}
		case "customer/getOtherPersonInfo": {
			String to = s(b, "customerCodeTo"), from = s(b, "customerCodeFrom");
			if (!customers.containsKey(to)) throw new Refuse("用户不存在");
			return ok(user(to, from.isEmpty() ? viewer(r) : from));
		}
		case "customer/payAttention":
		case "customer/cancelAttention": {
			me = login(r);
			String to = s(b, "customerCodeTo");
			boolean pay = api.endsWith("payAttention");
			if (!customers.containsKey(to)) throw new Refuse("用户不存在");
			if (to.equals(me)) throw new Refuse("不能关注自己");
			if (pay ? !of(follows, me).add(to) : !of(follows, me).remove(to)) throw new Refuse(pay ? "您已关注过该用户" : "您尚未关注该用户");
			JsonObject res = ok(pay ? "关注成功" : "已取消关注");
			res.addProperty("fansCount", String.valueOf(fans(to).size()));
			res.addProperty("attentionCount", String.valueOf(following(to).size()));
			res.addProperty("myfansCount", String.valueOf(fans(me).size()));
			res.addProperty("myattentionCount", String.valueOf(following(me).size()));
			return res;
		}
		case "customer/getCustomerAttentions":
		case "customer/getCustomerFans": {
			String who = who(r), v = viewer(r), agg = s(b, "aggregateCode");
			for (String c : api.endsWith("Fans") ? fans(who) : new ArrayList<String>(following(who))) {
				JsonObject u = user(c, v);
				if (!agg.isEmpty()) u.addProperty("hasInvited", members(agg).containsKey(c) ? "Y" : "N");
				l.add(u);
			}
			return ok(page(l, b));
		}
		case "customer/searchCustomerInfo": {
			String q = s(b, "customerName").trim().toLowerCase(), v = viewer(r);
			for (JsonObject c : customers.values()) if (s(c, "customerName").toLowerCase().contains(q)) l.add(user(s(c, "customerCode"), v));
			return ok(page(l, b));
		}
		// ---- mail ----
		case "mail/sendmail": {
			String code = text(b, "customerCode", "请输入账号");
			JsonObject c = customers.get(code);
			for (JsonObject o : customers.values()) if (c == null && code.equalsIgnoreCase(s(o, "email"))) c = o;
			if (c == null) throw new Refuse("该账号不存在");
			JsonObject m = new JsonObject();
			m.addProperty("to", s(c, "email").isEmpty() ? s(c, "customerCode") : s(c, "email"));
			m.addProperty("customerCode", s(c, "customerCode"));
			m.addProperty("subject", "找回密码");
			m.addProperty("content", s(c, "customerName") + "，您好：您正在找回账号 " + s(c, "customerCode") + " 的密码。");
			mails.add(m);
			return ok("找回密码邮件将发送至 " + s(m, "to") + "（服务器未连接邮件服务，邮件未实际发出）");
		}
		// ---- picture ----
		case "picture/uploadFile": {
			me = login(r);
			String name = saveFile(r);
			int[] wh = size(files.get(name));
			JsonObject u = new JsonObject();
			u.addProperty("id", id());
			u.addProperty("picUrl", url(name));
			u.addProperty("width", wh[0]);
			u.addProperty("length", wh[1]);
			u.addProperty("picType", s(b, "picType"));
			u.addProperty("customerCode", me);
			uploads.put(s(u, "id"), u);
			return ok(u);
		}
		case "picture/uploadPicInfoLables": {
			me = login(r);
			JsonObject u = uploads.get(s(b, "picUrlID"));
			if (u == null || !me.equals(s(u, "customerCode"))) throw new Refuse("请先上传图片");
			String code = s(agg(s(b, b.has("aggragateCode") ? "aggragateCode" : "aggregateCode")), "aggregateCode"), state = members(code).get(me);
			if (state == null) throw new Refuse("您还不是该派对的成员");
			if ("Disabled".equals(state)) throw new Refuse("您已被禁止在该派对发布图片");
			JsonObject p = new JsonObject();
			p.addProperty("id", id());
			p.addProperty("customerCode", me);
			p.addProperty("aggregateCode", code);
			p.addProperty("picUrl", s(u, "picUrl"));
			p.addProperty("pictureDesc", s(b, "picDesc"));
			p.addProperty("width", n(u, "width", 100));
			p.addProperty("length", n(u, "length", 100));
			p.addProperty("createdTime", now());
			p.addProperty("masked", false);
			JsonArray ls = new JsonArray();
			if (b.get("lables") instanceof JsonArray) for (JsonElement e : b.getAsJsonArray("lables")) {
				JsonObject t = e.getAsJsonObject(), o = new JsonObject();
				o.addProperty("lableDesc", s(t, "text"));
				o.addProperty("xCoordinate", Double.parseDouble(s(t, "xCoordinate")));
				o.addProperty("yCoordinate", Double.parseDouble(s(t, "yCoordinate")));
				o.addProperty("lableType", s(t, "type"));
				o.addProperty("url", "TEXT".equalsIgnoreCase(s(t, "type")) ? "" : s(t, "text"));
				ls.add(o);
			}
			p.add("lables", ls);
			pictures.put(s(p, "id"), p);
			uploads.remove(s(u, "id"));
			return ok(picture(p, me));
		}
		case "picture/getHotPics": {
			final String v = viewer(r);
			for (JsonObject p : pictures.values()) if (!p.get("masked").getAsBoolean()) l.add(picture(p, v));
			Collections.sort(l, NEWEST);
			Collections.sort(l, new Comparator<JsonObject>() {
				public int compare(JsonObject x, JsonObject y) {
					return n(y, "praiseAcount", 0) - n(x, "praiseAcount", 0);
				}
			});
			return ok(page(l, b));
		}
		case "picture/praisePic":
		case "picture/collectPic":
		case "picture/cancelcPicCollection": {
			me = login(r);
			String id = s(pic(b), "id");
			boolean praise = api.equals("picture/praisePic"), add = praise ? !"C".equalsIgnoreCase(s(b, "Type")) : api.equals("picture/collectPic");
			Set<String> set = praise ? of(praises, id) : of(collections, me);
			String key = praise ? me : id;
			if (add ? !set.add(key) : !set.remove(key))
				throw new Refuse(praise ? (add ? "您已经赞过了" : "您还没有赞过") : (add ? "您已收藏过该图片" : "您还没有收藏该图片"));
			return ok(praise ? (add ? "点赞成功" : "已取消赞") : (add ? "收藏成功" : "已取消收藏"));
		}
		case "picture/shieldAggregatePic": {
			me = login(r);
			JsonObject p = pic(b);
			if (!me.equals(s(aggregates.get(s(p, "aggregateCode")), "createdBy"))) throw new Refuse("只有派对创建者才能屏蔽图片");
			p.addProperty("masked", true);
			return ok("屏蔽成功");
		}
		case "picture/getPicLable":
			return ok(pic(b).get("lables").deepCopy());
		case "picture/getPicDetail":
			return ok(picture(pic(b), viewer(r)));
		case "picture/getPersonLable": {
			Set<String> texts = new LinkedHashSet<String>();
			for (JsonElement e : settings.getAsJsonArray("staticLables")) texts.add(e.getAsString());
			String v = viewer(r);
			for (JsonObject p : pictures.values())
				if (s(p, "customerCode").equals(v)) for (JsonElement e : p.getAsJsonArray("lables"))
					if ("TEXT".equalsIgnoreCase(s(e.getAsJsonObject(), "lableType"))) texts.add(s(e.getAsJsonObject(), "lableDesc"));
			JsonArray a = new JsonArray();
			for (String t : texts) {
				JsonObject o = new JsonObject();
				o.addProperty("lableDesc", t);
				a.add(o);
			}
			return ok(a);
		}
		case "picture/deletePicture": {
			me = login(r);
			String id = s(pic(b), "id");
			if (!me.equals(s(pictures.get(id), "customerCode"))) throw new Refuse("只能删除自己发布的图片");
			removePicture(id);
			return ok("删除成功");
		}
		case "picture/getCollectedPics": {
			String who = who(r), v = viewer(r);
			for (String id : of(collections, who)) if (pictures.containsKey(id)) l.add(0, picture(pictures.get(id), v));
			return ok(page(l, b));
		}
		case "picture/getPrivatePics": {
			String who = who(r), v = viewer(r);
			for (JsonObject p : pictures.values()) if (s(p, "customerCode").equals(who)) l.add(picture(p, v));
			Collections.sort(l, NEWEST);
			return ok(page(l, b));
		}
		// ---- hobby ----
		case "hobby/getClassifications":
			return ok(page(classifications(), b));
		case "hobby/getClassificationsPersonal": { // the classifications the user has not chosen yet, as an array
			String who = who(r);
			JsonArray a = new JsonArray();
			for (JsonObject c : classifications()) {
				boolean chosen = false;
				for (JsonObject h : hobbies.getOrDefault(who, Collections.<JsonObject>emptyList())) chosen |= s(h, "classificationCode").equals(s(c, "classificationCode"));
				if (!chosen) a.add(c);
			}
			return ok(a);
		}
		case "hobby/getCustomerClassifications":
		case "hobby/getOtherCustomerClassifications": { // the user's chosen classifications, as an array
			String who = b.has("customerCodeTo") ? s(b, "customerCodeTo") : who(r);
			JsonArray a = new JsonArray();
			for (JsonObject c : hobbies.getOrDefault(who, l)) a.add(c); // l is empty here
			return ok(a);
		}
		case "hobby/editPersonnalHobbies": {
			me = login(r);
			List<String> codes = list(b, "classificationCodes");
			for (JsonObject c : classifications()) if (codes.contains(s(c, "classificationCode"))) l.add(c);
			hobbies.put(me, l);
			return ok(page(l, new JsonObject()));
		}
		// ---- lable ----
		case "lable/getAutoLable": {
			JsonArray a = new JsonArray();
			for (JsonElement e : settings.getAsJsonArray("autoLables")) {
				JsonObject o = new JsonObject();
				o.addProperty("url", url("lable_" + s(e.getAsJsonObject(), "name") + ".gif"));
				a.add(o);
			}
			return ok(a);
		}
		// ---- aggregates ----
		case "aggregates/createAggregate": {
			me = login(r);
			String name = text(b, "aggregateName", "派对名称不能为空");
			for (JsonObject g : aggregates.values()) if (name.equals(s(g, "aggregateName"))) throw new Refuse("该派对名称已存在");
			JsonObject g = new JsonObject();
			g.addProperty("id", id());
			g.addProperty("aggregateCode", "G" + s(g, "id"));
			g.addProperty("aggregateName", name);
			g.addProperty("aggregateDesc", s(b, "aggregateDesc"));
			g.addProperty("password", s(b, "password"));
			g.addProperty("aggregateType", "Personal");
			g.addProperty("classificationCode", s(b, "classificationCode"));
			String cn = s(b, "classificationName");
			for (JsonObject c : classifications()) if (cn.isEmpty() && s(c, "classificationCode").equals(s(b, "classificationCode"))) cn = s(c, "classificationName");
			g.addProperty("classificationName", cn);
			g.addProperty("picUrl", url(saveFile(r)));
			g.addProperty("createdBy", me);
			g.addProperty("createdTime", now());
			aggregates.put(s(g, "aggregateCode"), g);
			memberships.put(s(g, "aggregateCode"), new LinkedHashMap<String, String>(Collections.singletonMap(me, "Enabled")));
			return ok(gather(g, me));
		}
		case "aggregates/getHotAggregates": {
			l = gathers(viewer(r), s(b, "aggName"));
			Collections.sort(l, new Comparator<JsonObject>() {
				public int compare(JsonObject x, JsonObject y) {
					return n(y, "personCount", 0) - n(x, "personCount", 0);
				}
			});
			return ok(page(l, b));
		}
		case "aggregates/searchAggregates":
			return ok(page(gathers(viewer(r), s(b, "aggName")), b));
		case "aggregates/getAllCustomerAggregates":
		case "aggregates/getPersonnalAggregates":
		case "aggregates/getPrivateAggregates": {
			// all: the caller's gathers; personnal: those he joined but didn't create; private: those he created
			String who = api.endsWith("getAllCustomerAggregates") ? login(r) : who(r), q = s(b, b.has("aggragateName") ? "aggragateName" : "aggName");
			for (JsonObject g : gathers(viewer(r), q)) {
				boolean created = who.equals(s(g, "createdBy")), member = members(s(g, "aggregateCode")).containsKey(who);
				if (api.endsWith("PrivateAggregates") ? created : api.endsWith("PersonnalAggregates") ? member && !created : member) l.add(g);
			}
			return ok(page(l, b));
		}
		case "aggregates/gagAggregateCustomer":
		case "aggregates/shieldAggregateCustomer": {
			me = login(r);
			Map<String, String> m = memberships.get(s(own(b, me), "aggregateCode"));
			String t = s(b, "customerCode");
			if (!m.containsKey(t)) throw new Refuse("该用户不是派对成员");
			if (t.equals(me)) throw new Refuse("不能对派对创建者操作");
			if (api.endsWith("shieldAggregateCustomer")) {
				m.remove(t);
				return ok("已将该成员移出派对");
			}
			m.put(t, "Disabled".equals(m.get(t)) ? "Enabled" : "Disabled");
			return ok("Disabled".equals(m.get(t)) ? "已禁止该成员发布" : "已解除禁言");
		}
		case "aggregates/joinAggregate": {
			me = login(r);
			String code = s(agg(s(b, "aggregateCode")), "aggregateCode");
			if (memberships.get(code).containsKey(me)) throw new Refuse("您已经加入该派对");
			memberships.get(code).put(me, "Enabled");
			return ok("加入派对成功");
		}
		case "aggregates/quitAggregate": {
			me = login(r);
			JsonObject g = agg(s(b, "aggregateCode"));
			if (me.equals(s(g, "createdBy"))) throw new Refuse("创建者不能退出派对");
			if (memberships.get(s(g, "aggregateCode")).remove(me) == null) throw new Refuse("您尚未加入该派对");
			return ok("已退出派对");
		}
		case "aggregates/getAggCustomers": {
			String v = viewer(r);
			JsonArray a = new JsonArray();
			for (Map.Entry<String, String> e : members(s(agg(s(b, b.has("aggragateCode") ? "aggragateCode" : "aggregateCode")), "aggregateCode")).entrySet()) {
				JsonObject u = user(e.getKey(), v);
				u.addProperty("isAga", e.getValue());
				a.add(u);
			}
			return ok(a);
		}
		case "aggregates/inviteAggregate": {
			me = login(r);
			Map<String, String> m = memberships.get(s(agg(s(b, "aggregateCode")), "aggregateCode"));
			if (!m.containsKey(me)) throw new Refuse("您不是该派对成员，不能邀请");
			List<String> friends = list(b, "friendCode");
			for (String f : friends) if (!customers.containsKey(f)) throw new Refuse("用户不存在");
			for (String f : friends) if (!m.containsKey(f)) m.put(f, "Enabled");
			return ok("邀请成功");
		}
		case "aggregates/disbandAggregate": {
			String code = s(own(b, login(r)), "aggregateCode");
			aggregates.remove(code);
			memberships.remove(code);
			for (JsonObject p : new ArrayList<JsonObject>(pictures.values())) if (code.equals(s(p, "aggregateCode"))) removePicture(s(p, "id"));
			return ok("派对已解散");
		}
		case "aggregates/getAggInfo":
			return ok(gather(agg(s(b, "aggregateCode")), viewer(r)));
		case "aggregates/getAggPics": {
			String code = s(agg(s(b, "aggregateCode")), "aggregateCode"), v = viewer(r);
			for (JsonObject p : pictures.values()) if (code.equals(s(p, "aggregateCode")) && !p.get("masked").getAsBoolean()) l.add(picture(p, v));
			Collections.sort(l, NEWEST);
			if ("hot".equals(s(b, "sortType"))) Collections.sort(l, new Comparator<JsonObject>() {
				public int compare(JsonObject x, JsonObject y) {
					return n(y, "praiseAcount", 0) - n(x, "praiseAcount", 0);
				}
			});
			return ok(page(l, b));
		}
		case "aggregates/updateAggregate": {
			JsonObject g = own(b, login(r));
			g.addProperty("picUrl", url(saveFile(r)));
			return ok(s(g, "picUrl"));
		}
		// ---- barrage ----
		case "barrage/addBarrage":
		case "barrage/replyBarrage": {
			me = login(r);
			JsonObject p = pic(b), o = new JsonObject();
			String ref = api.endsWith("replyBarrage") ? s(b, "picMessID") : "";
			if (!ref.isEmpty() && !barrages.containsKey(ref)) throw new Refuse("评论不存在");
			o.addProperty("id", id());
			o.addProperty("picID", s(p, "id"));
			o.addProperty("formCustomerCode", me);
			o.addProperty("formCustomerName", s(customers.get(me), "customerName"));
			o.addProperty("message", text(b, "message", "评论内容不能为空"));
			o.addProperty("picMessID", ref);
			o.addProperty("createdTime", now());
			barrages.put(s(o, "id"), o);
			return ok(ref.isEmpty() ? "评论成功" : "回复成功");
		}
		case "barrage/getHotBarrages":
		case "barrage/getBarragesForPage": {
			String id = s(pic(b), "id");
			for (JsonObject o : barrages.values()) if (id.equals(s(o, "picID"))) l.add(barrage(o));
			if (api.endsWith("ForPage")) return ok(page(l, b));
			Collections.sort(l, NEWEST);
			Collections.sort(l, new Comparator<JsonObject>() {
				public int compare(JsonObject x, JsonObject y) {
					return n(y, "praiseCount", 0) - n(x, "praiseCount", 0);
				}
			});
			JsonArray a = new JsonArray();
			for (JsonObject o : l.subList(0, Math.min(50, l.size()))) a.add(o);
			return ok(a);
		}
		case "barrage/praiseBarrage": {
			me = login(r);
			if (!barrages.containsKey(s(b, "picMessID"))) throw new Refuse("评论不存在");
			if (!of(barragePraises, s(b, "picMessID")).add(me)) throw new Refuse("您已经赞过该评论");
			return ok("点赞成功");
		}
		case "barrage/reportBarrage": {
			me = login(r);
			if (!barrages.containsKey(s(b, "picMessID"))) throw new Refuse("评论不存在");
			JsonObject o = new JsonObject();
			o.addProperty("picMessID", s(b, "picMessID"));
			o.addProperty("content", s(b, "content"));
			o.addProperty("customerCode", me);
			o.addProperty("createdTime", now());
			reports.add(o);
			return ok("举报成功，我们会尽快处理");
		}
		// ---- invoice (feedback) ----
		case "invoice/addInvoice": {
			JsonObject f = b.deepCopy();
			String v = viewer(r);
			f.addProperty("customerCode", v == null ? "" : v);
			f.addProperty("createdTime", now());
			feedback.add(f);
			return ok("提交成功，感谢您的反馈");
		}
		// ---- message ----
		case "message/addMessage": {
			me = login(r);
			String to = s(b, "toCustomerCode");
			if (!customers.containsKey(to)) throw new Refuse("用户不存在");
			JsonObject m = new JsonObject();
			m.addProperty("id", id());
			m.addProperty("formCustomerCode", me);
			m.addProperty("formCustomerName", s(customers.get(me), "customerName"));
			m.addProperty("toCustomerCode", to);
			m.addProperty("toCustomerName", s(customers.get(to), "customerName"));
			m.addProperty("message", text(b, "message", "消息内容不能为空"));
			m.addProperty("picurl", s(b, "picurl"));
			m.addProperty("createdTime", now());
			messages.add(m);
			return ok("发送成功");
		}
		case "message/getMessageUserList": {
			me = login(r);
			Set<String> people = new LinkedHashSet<String>(); // latest conversation first
			for (int i = messages.size() - 1; i >= 0; i--) {
				JsonObject m = messages.get(i);
				String other = me.equals(s(m, "formCustomerCode")) ? s(m, "toCustomerCode") : me.equals(s(m, "toCustomerCode")) ? s(m, "formCustomerCode") : null;
				if (other != null) people.add(other);
			}
			JsonArray a = new JsonArray();
			for (String other : people) a.add(user(other, me));
			return ok(a);
		}
		case "message/getCustomerHisMessage":
		case "message/getMessageByCustomerCode": {
			me = login(r);
			String other = s(b, "customerCode");
			JsonArray a = new JsonArray();
			for (JsonObject m : messages) {
				String from = s(m, "formCustomerCode"), to = s(m, "toCustomerCode");
				if (api.endsWith("HisMessage") ? (from.equals(me) && to.equals(other) || from.equals(other) && to.equals(me)) : to.equals(me)) a.add(chat(m));
			}
			return ok(a);
		}
		// ---- updateversion ----
		case "updateversion/autoUpdate": {
			JsonObject v = settings.getAsJsonObject("version");
			JsonArray a = new JsonArray();
			if (newer(s(v, "versionNo"), s(r.head, "appVersion"))) {
				JsonObject o = new JsonObject();
				o.addProperty("versionNo", s(v, "versionNo"));
				o.addProperty("versionContent", s(v, "versionContent"));
				o.addProperty("url", url(s(v, "apk")));
				a.add(o);
			}
			return ok(a);
		}
		default:
			return null;
		}
	}

	void removePicture(String id) {
		pictures.remove(id);
		praises.remove(id);
		for (Set<String> c : collections.values()) c.remove(id);
		for (Iterator<JsonObject> i = barrages.values().iterator(); i.hasNext();) if (id.equals(s(i.next(), "picID"))) i.remove();
	}

	/** whether dotted version a is above b */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
			if (p != q) return p > q;
		}
		return false;
	}

	static int num(String t) {
		try {
			return Integer.parseInt(t.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
