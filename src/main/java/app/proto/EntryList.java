/*
 * Protocol-buffer lite message holding one repeated field of Entry messages, written as field
 * number 1. Bytes are read by PARSER, which runs the stream constructor; messages are assembled by
 * Builder, whose buildPartial hands its list to the new message. Lists are shared between builders
 * and messages as unmodifiable views, and a bit flag records when a builder holds its own mutable
 * copy, so it copies before any change. Serialized size is cached after the first computation, and
 * fields that the parser does not recognise are kept as raw bytes and written back unchanged.
 */
package app.proto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EntryList extends com.google.protobuf.GeneratedMessageLite implements com.google.protobuf.MessageLiteOrBuilder {
    /**
     * Each call builds a fresh EntryList by reading the stream.
     */
    public static com.google.protobuf.Parser<EntryList> PARSER = new com.google.protobuf.AbstractParser<EntryList>() {
        @Override public EntryList parsePartialFrom(com.google.protobuf.CodedInputStream input, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws com.google.protobuf.InvalidProtocolBufferException { return new EntryList(input, extensionRegistry); }
    };
    /**
     * Shared empty instance; merging it into a builder is a no-op because of the identity check in
     * mergeFrom.
     */
    private static final EntryList defaultInstance = new EntryList(true);
    static {
        // The boolean constructor leaves entries null; initFields sets it to an empty list so that
        // the default instance can be counted and serialized.
        defaultInstance.initFields();
    }
    private List<Entry> entries;
    private final com.google.protobuf.ByteString unknownFields;
    /**
     * Holds -1 while unknown and 1 once known true; nothing here ever stores 0.
     */
    private byte memoizedIsInitialized = -1;
    private int memoizedSerializedSize = -1;
    /**
     * Takes only the unknown fields from the builder; buildPartial assigns entries right after
     * this constructor.
     */
    private EntryList(com.google.protobuf.GeneratedMessageLite.Builder builder) {
        super(builder);
        unknownFields = builder.getUnknownFields();
    }
    private EntryList(boolean noInit) { unknownFields = com.google.protobuf.ByteString.EMPTY; }
    public static EntryList getDefaultInstance() { return defaultInstance; }
    @Override public EntryList getDefaultInstanceForType() { return defaultInstance; }
    private void initFields() { entries = Collections.emptyList(); }
    public static Builder newBuilder(EntryList prototype) { return newBuilder().mergeFrom(prototype); }
    public static Builder newBuilder() {
        return Builder.create(); }
    // New empty builder for this message type.
    @Override public Builder newBuilderForType() { return newBuilder(); }
    // Builder prefilled with this message.
    @Override public Builder toBuilder() { return newBuilder(this); }
    // Whether the message is initialized; memoized.
    @Override public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;
        memoizedIsInitialized = 1;
        return true;
    }
    // Writes the message to the output.
    @Override public void writeTo(com.google.protobuf.CodedOutputStream output) throws IOException {
        // Computing the size first caches it, along with each Entry's size through
        // computeMessageSize, before any bytes are written.
        getSerializedSize();
        for (int i = 0; i < entries.size(); i++) {
            output.writeMessage(1, entries.get(i));
        }
        // Unrecognised fields are appended after the entries, so they survive a read-and-write
        // round trip.
        output.writeRawBytes(unknownFields);
    }
    // Serialized size in bytes; memoized.
    @Override public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;
        size = 0;
        for (int i = 0; i < entries.size(); i++) {
            // Each term counts the tag, the length prefix and the body; a 5-byte entry adds 1 + 1
            // + 5 = 7.
            size += com.google.protobuf.CodedOutputStream.computeMessageSize(1, entries.get(i));
        }
        size += unknownFields.size();
        // Caching is possible because the fields do not change once the message is built.
        memoizedSerializedSize = size;
        return size;
    }
    // Parser for this message type.
    @Override public com.google.protobuf.Parser<EntryList> getParserForType() {
        return PARSER;
    }
    public int getEntriesCount() {
        return entries.size(); }
    public List<Entry> getEntries() {
        return entries; }
    private EntryList(com.google.protobuf.CodedInputStream input, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws com.google.protobuf.InvalidProtocolBufferException {
        initFields();
        // Bit 0 marks that entries has been replaced by a fresh ArrayList for this parse.
        int mutable_bitField0_ = 0;
        com.google.protobuf.ByteString.Output unknownFields =
                com.google.protobuf.ByteString.newOutput();
        com.google.protobuf.CodedOutputStream output =
                com.google.protobuf.CodedOutputStream.newInstance(unknownFields, 1);
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    // readTag returns 0 at the end of input, which ends the loop.
                    case 0:
                        done = true;
                        break;
                    default: {
                        // Unrecognised fields are copied into output; a false result, as on an
                        // end-group tag, stops parsing.
                        if (!parseUnknownField(input, output,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is (1 << 3) | 2, meaning field 1 with length-delimited wire type.
                    case 10: {
                        // The first entry replaces the shared empty list with a private ArrayList.
                        if ((mutable_bitField0_ & 0x00000001) != 0x00000001) {
                            entries = new ArrayList<Entry>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        entries.add(input.readMessage(Entry.PARSER, extensionRegistry));
                        break;
                    }
                }
            }
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            // Attaching the partial message lets Builder.mergeFrom keep the entries read before
            // the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new com.google.protobuf.InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
            // Runs on failure too, so even a partial message has an unmodifiable list and its
            // unknown fields set.
            if ((mutable_bitField0_ & 0x00000001) == 0x00000001) {
                entries = Collections.unmodifiableList(entries);
            }
            try { output.flush();
            } catch (IOException e) { } finally { this.unknownFields = unknownFields.toByteString(); }
            makeExtensionsImmutable();
        }
    }

    public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<EntryList, Builder> implements com.google.protobuf.MessageLiteOrBuilder  {
        /**
         * Bit 0 is set only while entries is a private mutable ArrayList owned by this builder.
         */
        private int bitField0;
        private List<Entry> entries = Collections.emptyList();
        private Builder() { maybeForceBuilderInitialization(); }
        private void maybeForceBuilderInitialization() { }
        private static Builder create() {
            return new Builder(); }
        @Override public EntryList getDefaultInstanceForType() { return EntryList.getDefaultInstance(); }
        @Override public final boolean isInitialized() { return true; }
        @Override public Builder clone() {
            // The built list is shared with the new builder, and copy-on-write keeps the two
            // builders independent.
            return create().mergeFrom(buildPartial()); }
        @Override public EntryList build() {
            EntryList result = buildPartial();
            // Never throws here, since isInitialized() always returns true for this type.
            if (!result.isInitialized()) { throw newUninitializedMessageException(result); }
            return result;
        }

        /**
         * Copies the list before its first change, so messages or builders that share the old list
         * are left unchanged.
         */
        private void ensureEntriesIsMutable() {
            if ((bitField0 & 0x00000001) != 0x00000001) {
                entries = new ArrayList<Entry>(entries);
                bitField0 |= 0x00000001; } }

        public EntryList buildPartial() {
            EntryList result = new EntryList(this);
            // After wrapping, the flag is cleared, so a later add on this builder copies rather
            // than changing the built message.
            if ((bitField0 & 0x00000001) == 0x00000001) {
                entries = Collections.unmodifiableList(entries);
                bitField0 = (bitField0 & ~0x00000001); }
            result.entries = entries;
            return result;
        }
        // Merges the given message into this builder.
        @Override public Builder mergeFrom(EntryList other) {
            if (other == EntryList.getDefaultInstance()) return this;
            if (!other.entries.isEmpty()) {
                // An empty builder adopts the other list without copying; for example, merging 3
                // entries and then 2 more copies the 3 into a new ArrayList and appends, giving 5.
                if (entries.isEmpty()) {
                    entries = other.entries;
                    bitField0 = (bitField0 & ~0x00000001);
                } else { ensureEntriesIsMutable();
                    entries.addAll(other.entries); }
            }
            // Unknown fields accumulate across merges in merge order.
            setUnknownFields(getUnknownFields().concat(other.unknownFields));
            return this;
        }
        // Parses a message from the input and merges it into this builder.
        @Override public Builder mergeFrom(com.google.protobuf.CodedInputStream input, com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws com.google.protobuf.InvalidProtocolBufferException {
            EntryList parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                // Whatever was parsed before the failure is merged in the finally block before the
                // exception propagates.
                parsedMessage = (EntryList) e.getUnfinishedMessage();
                throw e;
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
    }
}
