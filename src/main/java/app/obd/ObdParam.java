/*
 * Describes one readable value and how its bytes are decoded. Instances are immutable and compare
 * and hash by every field, so two separately built params with the same content are equal.
 */
package app.obd;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * One readable value. [needs] lists the hex PIDs a derived value is
 * computed from.
 */
public final class ObdParam {
 public final String id;
 public final String name;
 public final String unit;
 public final int decimals;
 public final Integer pid;
 public final Function1<List<Integer>, Double> decode;
 public final List<String> needs;

 /**
  * The last argument is a mask of defaults. Bit 16 drops the pid to null, bit 32 replaces the
  * decoder with PidDecoder.ignored, and bit 64 replaces needs with an empty list. So 112 applies
  * all three defaults, and 48 applies the first two while keeping the given needs.
  */
 public ObdParam(String id, String name, String unit, int decimals, Integer pid, Function1 function1, List list, int i) {
  pid = (i & 16) != 0 ? null : pid;
  function1 = (i & 32) != 0 ? PidDecoder.ignored : function1;
  list = (i & 64) != 0 ? CollectionsKt.emptyList() : list;
  Intrinsics.checkNotNullParameter(function1, "decode");
  this.id = id;
  this.name = name;
  this.unit = unit;
  this.decimals = decimals;
  this.pid = pid;
  this.decode = function1;
  this.needs = list;
 }

 public final boolean equals(Object obj) {
  if (this == obj) return true;
  if (!(obj instanceof ObdParam)) return false;
  ObdParam other = (ObdParam) obj;
  return id.equals(other.id) &&
   name.equals(other.name) &&
   unit.equals(other.unit) &&
   decimals == other.decimals &&
   Intrinsics.areEqual(pid, other.pid) &&
   decode.equals(other.decode) &&
   needs.equals(other.needs);
 }

 public final int hashCode() {
  int hashCode = (((id.hashCode() * 31) + name.hashCode()) * 31 + unit.hashCode()) * 31;
  int withDecimals = (Integer.hashCode(decimals) + hashCode) * 31;
  int withPid = (withDecimals + (pid == null ? 0 : pid.hashCode())) * 31;
  int withDecode = (decode.hashCode() + withPid) * 31;
  return needs.hashCode() + withDecode;
 }

 public final String toString() {
  return "ObdParam(id=" + id + ", name=" + name + ", unit=" + unit + ", decimals=" + decimals + ", pid=" + pid + ", decode=" + decode + ", needs=" + needs + ")";
 }
}
