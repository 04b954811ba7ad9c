package app.proto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Message holding a repeated Entry field (field 1); instances are immutable once built or parsed.
 */
public final class EntryList extends j9.i_2 implements j9.r_2 {
    public static j9.s_2<EntryList> PARSER = new j9.b_2<EntryList>() {
        @Override public EntryList c(j9.e_2 input, j9.g_2 extensionRegistry) throws j9.k_2 { return new EntryList(input, extensionRegistry); }
    };
    /**
     * Shared empty instance; merging it into a builder is a no-op because of the identity check in
     * m.
     */
    private static final EntryList defaultInstance = new EntryList(true);
    static {
        defaultInstance.initFields();
    }
    private List<Entry> entries;
    private final j9.d_2 unknownFields;
    private byte memoizedIsInitialized = -1;
    private int memoizedSerializedSize = -1;
    private EntryList(j9.i_2.b_2 builder) {
        super(builder);
        unknownFields = builder.l();
    }
    /**
     * Only used for the default instance, which has no builder and no unknown fields.
     */
    private EntryList(boolean noInit) { unknownFields = j9.d_2.a; }
    public static EntryList getDefaultInstance() { return defaultInstance; }
    private void initFields() { entries = Collections.emptyList(); }
    public static Builder newBuilder(EntryList prototype) { return newBuilder().m(prototype); }
    public static Builder newBuilder() {
        return Builder.create(); }
    // New empty builder for this message type.
    @Override public Builder d() { return newBuilder(); }
    // Builder prefilled with this message.
    @Override public Builder b() { return newBuilder(this); }
    // Whether the message is initialized; memoized.
    @Override public final boolean a() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;
        // No required fields exist, so the first check always settles on initialized.
        memoizedIsInitialized = 1;
        return true;
    }
    // Writes the message to the output.
    @Override public void h(j9.f_2 output) {
        // Computes and memoizes the size before writing, so nested sizes are ready when entries
        // are written.
        c();
        for (int i = 0; i < entries.size(); i++) {
            // Each entry is written as field 1, length-delimited, in list order; duplicates are
            // kept.
            output.d0(1, entries.get(i));
        }
        output.i0(unknownFields);
    }
    // Serialized size in bytes; memoized.
    @Override public int c() {
        int size = memoizedSerializedSize;
        // -1 marks "not yet computed"; the message is immutable, so the cached size never goes
        // stale.
        if (size != -1) return size;
        size = 0;
        for (int i = 0; i < entries.size(); i++) {
            size += j9.f_2.s(1, entries.get(i));
        }
        size += unknownFields.size();
        memoizedSerializedSize = size;
        return size;
    }
    // Parser for this message type.
    @Override public j9.s_2<EntryList> f() {
        return PARSER;
    }
    public int getEntriesCount() {
        return entries.size(); }
    public List<Entry> getEntries() {
        return entries; }
    private EntryList(j9.e_2 input, j9.g_2 extensionRegistry) throws j9.k_2 {
        initFields();
        // Bit 0 records whether entries was replaced by a fresh ArrayList during this parse.
        int mutable_bitField0_ = 0;
        j9.d_2.b_2 unknownFields =
                j9.d_2.r();
        j9.f_2 output =
                j9.f_2.J(unknownFields, 1);
        try {
            boolean done = false;
            while (!done) {
                int tag = input.K();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    // Unrecognised tags are kept in unknownFields; a false return ends parsing
                    // like tag 0.
                    default: {
                        if (!p(input, output,
                                extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field 1 with wire type 2, one embedded Entry per occurrence.
                    case 10: {
                        if ((mutable_bitField0_ & 0x00000001) != 0x00000001) {
                            entries = new ArrayList<Entry>();
                            mutable_bitField0_ |= 0x00000001;
                        }
                        entries.add(input.u(Entry.PARSER, extensionRegistry));
                        break;
                    }
                }
            }
        } catch (j9.k_2 e) {
            // Attaches the partly parsed message so callers can still merge what was read.
            throw e.i(this);
        } catch (IOException e) {
            throw new j9.k_2(e.getMessage()).i(this);
        } finally {
            // Freezes the list only if it was allocated; otherwise it stays the shared empty list.
            if ((mutable_bitField0_ & 0x00000001) == 0x00000001) {
                entries = Collections.unmodifiableList(entries);
            }
            try { output.I();
            } catch (IOException e) { } finally { this.unknownFields = unknownFields.l(); }
            m();
        }
    }

    public static final class Builder extends j9.i_2.b_2<EntryList, Builder> implements j9.r_2  {
        private int bitField0;
        private List<Entry> entries = Collections.emptyList();
        private Builder() { maybeForceBuilderInitialization(); }
        private void maybeForceBuilderInitialization() { }
        private static Builder create() {
            return new Builder(); }
        @Override public Builder clone() {
            // Copies via buildPartial, which freezes this builder's list, so later edits copy
            // again.
            return create().m(buildPartial()); }
        @Override public EntryList build() {
            EntryList result = buildPartial();
            // Never throws here, since a() always returns true for this type.
            if (!result.a()) { throw j9.a_2.a_3.j(result); }
            return result;
        }

        /**
         * Copy-on-write: the list may be shared with a built message or another builder, so it is
         * copied before the first change.
         */
        private void ensureEntriesIsMutable() {
            if ((bitField0 & 0x00000001) != 0x00000001) {
                entries = new ArrayList<Entry>(entries);
                bitField0 |= 0x00000001; } }

        public EntryList buildPartial() {
            EntryList result = new EntryList(this);
            // Hands the list to the result and clears bit 0, so a later change in this builder
            // copies instead of mutating the built message.
            if ((bitField0 & 0x00000001) == 0x00000001) {
                entries = Collections.unmodifiableList(entries);
                bitField0 = (bitField0 & ~0x00000001); }
            result.entries = entries;
            return result;
        }
        // Merges the given message into this builder.
        @Override public Builder m(EntryList other) {
            if (other == EntryList.getDefaultInstance()) return this;
            if (!other.entries.isEmpty()) {
                // Shares the other message's immutable list rather than copying; bit 0 is cleared
                // so a later add copies it first.
                if (entries.isEmpty()) {
                    entries = other.entries;
                    bitField0 = (bitField0 & ~0x00000001);
                } else { ensureEntriesIsMutable();
                    entries.addAll(other.entries); }
            }
            n(l().d(other.unknownFields));
            return this;
        }
        // Parses a message from the input and merges it into this builder.
        @Override public Builder s(j9.e_2 input, j9.g_2 extensionRegistry) throws j9.k_2 {
            EntryList parsedMessage = null;
            try {
                parsedMessage = PARSER.c(input, extensionRegistry);
            } catch (j9.k_2 e) {
                // On failure, merges whatever was parsed before rethrowing; null if nothing was
                // read.
                parsedMessage = (EntryList) e.a();
                throw e;
            } finally {
                if (parsedMessage != null) {
                    m(parsedMessage);
                }
            }
            return this;
        }
    }
}
