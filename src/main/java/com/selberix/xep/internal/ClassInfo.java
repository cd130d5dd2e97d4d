package com.selberix.xep.internal;

import com.selberix.xep.EventPersister;
import com.selberix.xep.annotations.Id;

import java.util.ArrayList;
import java.util.List;

public final class ClassInfo {

  /* What the persister knows about one imported class: its server names, id keys and the fields
     stored, in record order. EventPersister fills it from the server's metadata. */

  public Class clazz;
  /**
   * True until the persister says otherwise. While flat, setInheritancePath always gives "".
   */
  public boolean flat = true;
  public String cosClassName;
  public String globalName;
  public byte[] globalNameAsBytes;
  public int indexCount;
  public FieldInfo[] idKeys;
  public FieldInfo[] fieldInfo;
  public FieldInfo generatedKeyField;
  public String inheritancePath = "";

  // the persister is not needed yet: EventPersister fills the server-side values itself
  public ClassInfo(Class clazz, EventPersister persister) {
    this.clazz = clazz;
    this.cosClassName = TypeMap.normalizeName(clazz.getName());
  }

  /**
   * Used when the server declared no id keys: an @Id(generated = true) field becomes the
   * generated key and is left out of fieldInfo; a plain @Id field becomes the only id key.
   */
  public void processIdAnnotation(FieldInfo[] f) {
    generatedKeyField = null;
    for (FieldInfo info : f) {
      Id id = info.field.getAnnotation(Id.class);
      if (id == null) continue;
      // With several annotated fields the last one of each kind wins. A plain @Id field stays in
      // fieldInfo.
      if (id.generated()) {
        generatedKeyField = info;
      } else {
        idKeys = new FieldInfo[]{info};
      }
    }
    // The generated key is removed so that no record slot is written or read for it.
    fieldInfo = without(f, generatedKeyField);
  }

  /**
   * Used when the server declared id keys: each key is replaced by the FieldInfo in f for the
   * same Field (keys not in f, i.e. inherited ones, keep clazz null). A single key marked
   * @Id(generated = true) is the generated key, and fieldInfo is f without it.
   */
  public void processIdKeys(FieldInfo[] f) {
    // Requires idKeys to be set already, from the server's metadata.
    FieldInfo[] keys = new FieldInfo[idKeys.length];
    for (int j = 0; j < idKeys.length; j++) {
      keys[j] = idKeys[j];
      for (FieldInfo info : f) {
        if (info.field.equals(idKeys[j].field)) {
          keys[j] = info;
          break;
        }
      }
    }
    idKeys = keys;
    generatedKeyField = null;
    // A generated key is only possible with exactly one id key.
    if (keys.length == 1) {
      Id id = keys[0].field.getAnnotation(Id.class);
      if (id != null && id.generated()) generatedKeyField = keys[0];
    }
    fieldInfo = without(f, generatedKeyField);
  }

  /**
   * Sets the %%CLASSNAME value of this class's records: "" in flat mode and for the root class,
   * else the normalized names of the classes from below the root down to this one, e.g.
   * "~p.Mid~p.Sub~" for Root <- Mid <- Sub.
   */
  public void setInheritancePath() {
    inheritancePath = "";
    if (flat) return;
    List<Class> path = new ArrayList<Class>();
    // Stops before the class whose superclass is Object, so the root itself is never in the path
    // and its path stays "".
    for (Class c = clazz; c != null && c.getSuperclass() != null && c.getSuperclass() != Object.class;
         c = c.getSuperclass()) {
      path.add(0, c);
    }
    if (path.isEmpty()) return;
    StringBuilder sb = new StringBuilder("~");
    for (Class c : path) {
      sb.append(TypeMap.normalizeName(c.getName())).append('~');
    }
    inheritancePath = sb.toString();
  }

  // f without the given field descriptor (matched by Field); f itself when there is none
  private static FieldInfo[] without(FieldInfo[] f, FieldInfo removed) {
    if (removed == null) return f;
    List<FieldInfo> kept = new ArrayList<FieldInfo>();
    for (FieldInfo info : f) {
      // Matched by Field, because the key's FieldInfo may be a different instance from the one in
      // f.
      if (!info.field.equals(removed.field)) kept.add(info);
    }
    return kept.toArray(new FieldInfo[kept.size()]);
  }
}
