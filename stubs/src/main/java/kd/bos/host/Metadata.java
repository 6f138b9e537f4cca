// Host stand-in: the form/entity metadata files (metadata/*.json on the classpath) and the entity types built from them.
package kd.bos.host;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public final class Metadata {
    private static Map<String, JSONObject> forms;
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Metadata() {
    }

    /** The JSON of a form/entity id, or null. */
    public static synchronized JSONObject form(String id) {
        if (forms == null) {
            forms = new HashMap<>();
            try {
                Enumeration<URL> urls = Metadata.class.getClassLoader().getResources("metadata");
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if ("jar".equals(url.getProtocol())) {
                        JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                            JarEntry je = e.nextElement();
                            if (je.getName().startsWith("metadata/") && je.getName().endsWith(".json")) {
                                try (InputStream in = jar.getInputStream(je)) {
                                    add(je.getName(), new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
                                }
                            }
                        }
                    } else {
                        try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(url.toURI()), "*.json")) {
                            for (Path p : dir) {
                                if (!forms.containsKey(p.getFileName().toString().replace(".json", ""))) {
                                    add(p.getFileName().toString(), new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("metadata: " + e.getMessage(), e);
            }
        }
        return id == null ? null : forms.get(id);
    }

    private static void add(String file, String text) {
        JSONObject json = JSON.parseObject(text);
        String id = json.getString("id");
        if (id == null) {
            id = file.substring(file.lastIndexOf('/') + 1).replace(".json", "");
        }
        forms.putIfAbsent(id, json);
    }

    /** The entity type of an entity name (declared fields), or null if no metadata names it. */
    public static synchronized MainEntityType entityType(String name) {
        MainEntityType t = TYPES.get(name);
        JSONObject f = t == null ? form(name) : null;
        if (f != null) {
            t = "base".equals(f.getString("kind")) ? new BasedataEntityType(name) : new MainEntityType(name);
            t.setAlias(f.getString("table") != null ? f.getString("table") : "t_" + name);
            t.setDisplayName(new LocaleString(f.getString("name") != null ? f.getString("name") : name));
            t.setAppId(f.getString("app"));
            t.registerProperty(new LongProp("id"));
            addFields(t, f.getJSONObject("fields"));
            TYPES.put(name, t);
        }
        return t;
    }

    private static void addFields(DynamicObjectType t, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String key = e.getKey();
            JSONObject def = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : null;
            String type = def == null ? String.valueOf(e.getValue()) : def.getString("type");
            switch (type == null ? "text" : type) {
                case "multilang":
                    t.registerProperty(new MuliLangTextProp(key));
                    break;
                case "bool":
                case "boolean":
                    t.registerProperty(new BooleanProp(key));
                    break;
                case "int":
                case "integer":
                    t.registerProperty(new IntegerProp(key));
                    break;
                case "long":
                    t.registerProperty(new LongProp(key));
                    break;
                case "bigint":
                    t.registerProperty(new BigIntProp(key));
                    break;
                case "decimal":
                case "amount":
                    t.registerProperty(new DecimalProp(key));
                    break;
                case "date":
                    t.registerProperty(new DateProp(key));
                    break;
                case "datetime":
                    t.registerProperty(new DateTimeProp(key));
                    break;
                case "largetext":
                    t.registerProperty(new LargeTextProp(key));
                    break;
                case "combo":
                    ComboProp c = t.registerProperty(new ComboProp(key));
                    JSONObject items = def == null ? null : def.getJSONObject("items");
                    if (items != null) {
                        items.forEach((v, n) -> c.getComboItems().add(new ValueMapItem("", v, new LocaleString(String.valueOf(n)))));
                    }
                    break;
                case "basedata":
                    t.registerProperty(new BasedataProp(key, def == null ? null : def.getString("entity")));
                    break;
                case "mulbasedata":
                    t.registerProperty(new MulBasedataProp(key, def == null ? null : def.getString("entity")));
                    break;
                case "entry":
                    EntryType et = new EntryType(key);
                    et.setAlias(t.getAlias() + "_" + key);
                    et.setParent(t);
                    et.registerProperty(new LongProp("id"));
                    et.registerProperty(new IntegerProp("seq"));
                    addFields(et, def == null ? null : def.getJSONObject("fields"));
                    t.registerProperty(new EntryProp(key, et));
                    break;
                default:
                    t.registerProperty(new TextProp(key));
            }
        }
    }
}
