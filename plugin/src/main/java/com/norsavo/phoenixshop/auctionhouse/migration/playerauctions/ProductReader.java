package com.norsavo.phoenixshop.auctionhouse.migration.playerauctions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Reads PlayerAuctions' Java-serialized auction products, resolving only a
 * fixed set of classes.
 */
public final class ProductReader {

	private static final String PRODUCT = "com.olziedev.playerauctions.api.auction.product.ASerializableProduct";
	private static final String LAMBDA = "java.lang.invoke.SerializedLambda";
	/**
	 * Matched as a suffix so a provider from any package resolves. The leading dot keeps names
	 * like FooItemProductProvider out.
	 */
	private static final String PROVIDER = ".ItemProductProvider";
	/**
	 * JVM array names: [B is byte[] and [Ljava.lang.Object; is Object[].
	 */
	private static final Set<String> ARRAYS = new HashSet<>(Arrays.asList("[B", "[Ljava.lang.Object;"));

	// Every Java serialization stream starts with this magic number
	private static final int MAGIC_FIRST = 0xAC;
	private static final int MAGIC_SECOND = 0xED;

	private ProductReader() {
	}

	/**
	 * Whether the bytes hold a Java-serialized object at all.
	 */
	public static boolean isSerialized(byte[] bytes) {
		// The length check guards the two-byte read, so null or one-byte input counts as not
		// serialized.
		return bytes != null && bytes.length > 1
				&& (bytes[0] & 0xFF) == MAGIC_FIRST && (bytes[1] & 0xFF) == MAGIC_SECOND;
	}

	/**
	 * @throws IOException if the bytes are not an auction product
	 */
	public static Product read(byte[] bytes) throws IOException {
		// Try-with-resources closes the stream on every path, including the rejections below.
		try (ProductStream in = new ProductStream(new ByteArrayInputStream(bytes))) {
			Object read = in.readObject();
			if (!(read instanceof ASerializableProduct product)) {
				throw new InvalidClassException(String.valueOf(read), "not an auction product");
			}
			// Only provider, item bytes and amount are carried over; function and the other
			// amounts are dropped.
			return new Product(product.productProvider, product.bytes, product.amount);
		} catch (ClassNotFoundException ex) {
			// Rethrown as an IOException subtype, so callers handle a single exception type.
			throw new InvalidClassException(ex.getMessage());
		}
	}

	/**
	 * An auction product split into the provider it reads with, the serialized
	 * item bytes it wraps and the amount it sells.
	 */
	@Getter
	@RequiredArgsConstructor
	public static final class Product {
		private final String provider;
		private final byte[] bytes;
		private final long amount;
	}

	/**
	 * Resolves only the known class names, mostly to local stand-ins, so
	 * PlayerAuctions need not be present and nothing else gets deserialized.
	 */
	private static final class ProductStream extends ObjectInputStream {

		private ProductStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			String name = desc.getName();
			if (PRODUCT.equals(name)) {
				return ASerializableProduct.class;
			}
			if (LAMBDA.equals(name)) {
				return SerializedLambda.class;
			}
			// Only the bare array classes the product fields need
			if (ARRAYS.contains(name)) {
				return super.resolveClass(desc);
			}
			// Only provider classes with serial version ID zero map to the local stand-in
			if (name.endsWith(PROVIDER) && desc.getSerialVersionUID() == 0L) {
				return ItemProductProvider.class;
			}
			throw new InvalidClassException(name, "not part of an auction item");
		}

		@Override
		protected Class<?> resolveProxyClass(String[] interfaces) throws InvalidClassException {
			// Proxy classes are always refused, whatever interfaces they name.
			throw new InvalidClassException(String.join(", ", interfaces), "not part of an auction item");
		}
	}
}
