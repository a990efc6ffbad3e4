/*
 * Implements Function1 as a serializable callable-reference object that carries the metadata
 * Kotlin keeps for such references: owner class, the name "node", a JVM signature, arity 1 and
 * flags 0. invoke unboxes its argument to a long and returns the receiver's cached node for it.
 * equals, hashCode and toString are built from this metadata rather than from any reflection
 * lookup.
 */
package app.actions;

import com.bralavan.screenreader.service.ReaderService;

import java.io.Serializable;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

/**
 * A bound reference to ReaderService.node(long) on receiver. Calling invoke looks the id up with
 * findCachedNode.
 */
public final class NodeFunctionReference implements Function1, Serializable {
    public NodeFunctionReference(Object receiver) {
        this.receiver = receiver;
        this.ownerClass = ReaderService.class;
        this.name = "node";
        this.signature = "node(J)Landroid/view/accessibility/AccessibilityNodeInfo;";
        this.isTopLevel = false;
        this.arity = 1;
        this.flags = 0;
    }

    /**
     * ownerClass is final and always ReaderService.class, and isTopLevel is always false, so this
     * always returns a new ClassReference for ReaderService.
     */
    public final KDeclarationContainer createOwner() {
        KDeclarationContainer owner;
        Class cls = this.ownerClass;
        if (cls == null) {
            owner = null;
        } else if (this.isTopLevel) {
            owner = Reflection.getOrCreateKotlinPackage(cls);
        } else {
            owner = new ClassReference(cls);
        }
        return owner;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a Number; any other type throws ClassCastException and null throws
        // NullPointerException.
        long jLongValue = ((Number) obj).longValue();
        ReaderService readerService = (ReaderService) this.receiver;
        long[] durations = ReaderService.pressDurations;
        return readerService.findCachedNode(jLongValue);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NodeFunctionReference)) {
            if (obj instanceof NodeFunctionReference) {
                NodeFunctionReference nodeFunctionReference = this.self;
                if (nodeFunctionReference == null) {
                    nodeFunctionReference = this;
                    this.self = this;
                }
                return obj.equals(nodeFunctionReference);
            }
            return false;
        }
        // Equality needs matching name, signature, flags, arity and owner, plus receivers equal
        // under Intrinsics.areEqual, which is a null-tolerant equals; two references bound to
        // different services are therefore not equal.
        NodeFunctionReference nodeFunctionReference2 = (NodeFunctionReference) obj;
        return this.name.equals(nodeFunctionReference2.name) && this.signature.equals(nodeFunctionReference2.signature) && this.flags == nodeFunctionReference2.flags && this.arity == nodeFunctionReference2.arity && Intrinsics.areEqual(this.receiver, nodeFunctionReference2.receiver) && Intrinsics.areEqual(createOwner(), nodeFunctionReference2.createOwner());
    }

    @Override
    public final int hashCode() {
        // Computes (nameHash + ownerHash * 31) * 31 + signatureHash; leaving out receiver, arity
        // and flags still gives equal objects equal hashes.
        return this.signature.hashCode() + ((this.name.hashCode() + (createOwner() == null ? 0 : createOwner().hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        // self is transient and starts null, so on first use and after deserialization it is set
        // to this, and the text below is always built here.
        NodeFunctionReference nodeFunctionReference = this.self;
        if (nodeFunctionReference == null) {
            nodeFunctionReference = this;
            this.self = this;
        }
        if (nodeFunctionReference != this) {
            return nodeFunctionReference.toString();
        }
        String str = this.name;
        // For the name "node" this yields "function node (Kotlin reflection is not available)".
        return "<init>".equals(str) ? "constructor (Kotlin reflection is not available)" : "function ".concat(str).concat(" (Kotlin reflection is not available)");
    }

    public final int arity;
    public final Class ownerClass;
    public transient NodeFunctionReference self;
    public final String name;
    public final String signature;
    public final Object receiver;
    public final boolean isTopLevel;
    public final int flags;
}
