/*
 * Deep-copies an object by writing it to an in-memory byte array with Java serialization and
 * reading it back. The caller must cast the returned Object.
 */
package jp.evvetro.android.obfuscated.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Object のシリアライズ・コピーを行う機能を提供します。<br>
 */
public final class ObjectCloner {

    /**
     * 引数に指定されたObjectをシリアライズ後、
     * デシリアライズを行うことでコピーし、ディープコピーされたObjectを返します。<br>
     * @param orig コピー対象オブジェクト
     * @return コピーされたオブジェクト。引数が null の場合は null
     * @throws IOException シリアライズに失敗した場合、またはI/O関連の問題が発生した場合に発生
     * @throws ClassNotFoundException デシリアライズ対象のクラスが見つからない場合に発生
     */
    public static Object deepCopy(Serializable orig) throws IOException, ClassNotFoundException {
        if (orig == null) {
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(os);
        // Every object reachable from orig must be serializable; otherwise this throws
        // NotSerializableException, which is an IOException.
        out.writeObject(orig);

        ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());

        ObjectInputStream in = new ObjectInputStream(is);

        // The copy holds new instances for the whole reachable graph, so changes to it do not
        // affect orig.
        return in.readObject();
    }
}
