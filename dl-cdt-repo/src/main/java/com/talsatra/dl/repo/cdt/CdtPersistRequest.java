/*
 * Collects an ordered list of upsert and delete mods with durability and visibility levels, and
 * serializes the whole request to JSON and back. Every mod entering the builder is normalized to a
 * CdtMod, either kept as is or rewrapped from a generic upsert or delete, so the request holds
 * only mods that can write themselves to JSON. toJson writes both levels by enum name plus each
 * mod's own map; fromJson reads them back and picks the mod class from the modType name.
 */
package com.talsatra.dl.repo.cdt;

import com.talsatra.dl.repo.Mod;
import com.talsatra.dl.repo.ModDelete;
import com.talsatra.dl.repo.ModUpsert;
import com.talsatra.dl.repo.PersistRequest;
import com.talsatra.dl.repo.WriteDurabilityLevel;
import com.talsatra.dl.repo.WriteVisibilityLevel;
import com.appiancorp.suiteapi.type.Datatype;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.ExtendedDataTypeProvider;
import com.appiancorp.type.json.JsonObject;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An extension of {@link PersistRequest} for cdt entities.
 */
public final class CdtPersistRequest extends PersistRequest<Datatype, TypedValue, TypedValue> {

  private CdtPersistRequest(Builder b) {
    super(b.mods, b.writeDurability, b.writeVisibility);
  }

  @Override
  public ImmutableList<CdtMod> getMods() {
    // The builder's list only ever receives CdtMod instances, which is what this narrowing cast
    // depends on.
    return (ImmutableList<CdtMod>) super.getMods();
  }

  /**
   * Return a new {@link CdtPersistRequest} builder.
   *
   * @return a {@link CdtPersistRequest} {@link Builder}.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder for {@link CdtPersistRequest}.
   */
  public static final class Builder {
    private final List<CdtMod> mods = new ArrayList<>();
    /**
     * Both levels start at DEFAULT and stay there unless set; the setters reject null.
     */
    private WriteDurabilityLevel writeDurability = WriteDurabilityLevel.DEFAULT;
    private WriteVisibilityLevel writeVisibility = WriteVisibilityLevel.DEFAULT;

    private Builder() {}

    public Builder writeDurability(WriteDurabilityLevel level) {
      this.writeDurability = Objects.requireNonNull(level);
      return this;
    }

    public Builder writeVisibility(WriteVisibilityLevel level) {
      this.writeVisibility = Objects.requireNonNull(level);
      return this;
    }

    public Builder upsert(TypedValue value) {
      CdtMod mod = new CdtModUpsert(value);
      return mod(mod);
    }

    public final Builder upsert(TypedValue... values) {
      // Each value becomes its own upsert mod, in argument order; passing no values adds nothing.
      return upsert(Arrays.asList(values));
    }

    public Builder upsert(Iterable<TypedValue> values) {
      for (TypedValue value : values) {
        upsert(value);
      }
      return this;
    }

    public Builder delete(Datatype from, TypedValue id) {
      CdtMod mod = new CdtModDelete(from, id);
      return mod(mod);
    }

    public final Builder delete(Datatype from, TypedValue... ids) {
      // All ids share the one datatype, producing one delete mod per id.
      return delete(from, Arrays.asList(ids));
    }

    public Builder delete(Datatype from, Iterable<TypedValue> ids) {
      for (TypedValue id : ids) {
        delete(from, id);
      }
      return this;
    }

    public Builder mod(Mod<Datatype, TypedValue, TypedValue> mod) {
      // The CdtMod check must come first, because CdtModUpsert and CdtModDelete are also ModUpsert
      // and ModDelete and would otherwise be rewrapped into new objects.
      if (mod instanceof CdtMod) {
        this.mods.add((CdtMod) mod);
      } else if (mod instanceof ModUpsert) {
        ModUpsert<Datatype, TypedValue, TypedValue> modUpsert = (ModUpsert<Datatype, TypedValue, TypedValue>) mod;
        this.mods.add(new CdtModUpsert(modUpsert.getValue()));
      } else if (mod instanceof ModDelete) {
        ModDelete<Datatype, TypedValue, TypedValue> modDelete = (ModDelete<Datatype, TypedValue, TypedValue>) mod;
        this.mods.add(new CdtModDelete(modDelete.getFrom(), modDelete.getId()));
      } else {
        // Any other mod kind is rejected with IllegalArgumentException; a null mod fails here with
        // a NullPointerException from getClass.
        throw new IllegalArgumentException("Unsupported mod " + mod.getClass().getName() + ": " + mod);
      }
      return this;
    }

    @SafeVarargs
    public final Builder mods(Mod<Datatype, TypedValue, TypedValue>... mods) {
      return mods(Arrays.asList(mods));
    }

    public Builder mods(Iterable<? extends Mod<Datatype, TypedValue, TypedValue>> mods) {
      for (Mod<Datatype, TypedValue, TypedValue> mod : mods) {
        mod(mod);
      }
      return this;
    }

    public CdtPersistRequest build() {
      return new CdtPersistRequest(this);
    }

  }

  public String toJson(ExtendedDataTypeProvider dtp) {
    Map<String, Object> jsonMap = new LinkedHashMap<>();
    // Levels are written by enum name, such as DEFAULT, for valueOf in fromJson; the LinkedHashMap
    // keeps key order and the list keeps mod order.
    jsonMap.put("writeDurability", getWriteDurability().name());
    jsonMap.put("writeVisibility", getWriteVisibility().name());
    List<Map<String, Object>> mods = new ArrayList<>();
    for (CdtMod cdtMod : getMods()) {
      mods.add(cdtMod.toJsonMap(dtp));
    }
    jsonMap.put("mods", mods);
    return JsonObject.toString(jsonMap);
  }

  public static CdtPersistRequest fromJson(String jsonStr, ExtendedDataTypeProvider dtp) {
    Map<String, Object> jsonMap = (Map<String, Object>) JsonObject.newJsonObject(jsonStr);
    Builder builder = builder();
    // valueOf throws IllegalArgumentException for an unknown level name and NullPointerException
    // when the key is absent.
    WriteDurabilityLevel wdl = WriteDurabilityLevel.valueOf((String) jsonMap.get("writeDurability"));
    WriteVisibilityLevel wvl = WriteVisibilityLevel.valueOf((String) jsonMap.get("writeVisibility"));
    builder.writeDurability(wdl).writeVisibility(wvl);
    List<Map<String, Object>> mods = (List<Map<String, Object>>) jsonMap.get("mods");
    // Mods are re-added through the builder in stored order, so the rebuilt request lists them as
    // the original did.
    for (Map<String, Object> mod : mods) {
      String modType = (String) mod.get("modType");
      // The class is chosen by comparing modType with each class's simple name, the same string
      // toJsonMap writes.
      if (CdtModUpsert.class.getSimpleName().equals(modType)) {
        builder.mod(CdtModUpsert.fromJsonMap(mod, dtp));
      } else if (CdtModDelete.class.getSimpleName().equals(modType)) {
        builder.mod(CdtModDelete.fromJsonMap(mod, dtp));
      } else {
        throw new IllegalArgumentException("Only upsert and delete mods are supported. Provided mod: " + mod);
      }
    }
    return builder.build();

  }

}
