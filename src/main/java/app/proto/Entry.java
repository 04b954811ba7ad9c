package app.proto;

import java.io.IOException;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

/**
 * One element of EntryList. It declares no fields: every field read is kept as an unknown field,
 * so an entry is written back exactly as it was read.
 */
public final class Entry extends GeneratedMessageLite implements MessageLiteOrBuilder {
    public static final Parser<Entry> PARSER = new AbstractParser<Entry>() {
        @Override public Entry parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new Entry(input, extensionRegistry);
        }
    };
    private static final Entry defaultInstance = new Entry(ByteString.EMPTY);
    private final ByteString unknownFields;

    private Entry(ByteString unknownFields) { this.unknownFields = unknownFields; }

    private Entry(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        ByteString.Output unknownFields = ByteString.newOutput();
        CodedOutputStream output = CodedOutputStream.newInstance(unknownFields, 1);
        try {
            int tag;
            do {
                tag = input.readTag();
            } while (tag != 0 && parseUnknownField(input, output, extensionRegistry, tag));
        } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
            try { output.flush();
            } catch (IOException e) { } finally { this.unknownFields = unknownFields.toByteString(); }
        }
    }

    public static Entry getDefaultInstance() { return defaultInstance; }
    @Override public Entry getDefaultInstanceForType() { return defaultInstance; }
    @Override public boolean isInitialized() { return true; }
    @Override public int getSerializedSize() { return unknownFields.size(); }
    @Override public void writeTo(CodedOutputStream output) throws IOException { output.writeRawBytes(unknownFields); }
    @Override public Parser<Entry> getParserForType() { return PARSER; }
    @Override public Builder newBuilderForType() { return new Builder(); }
    @Override public Builder toBuilder() { return new Builder().mergeFrom(this); }

    public static final class Builder extends GeneratedMessageLite.Builder<Entry, Builder> implements MessageLiteOrBuilder {
        private Builder() { }
        @Override public Builder clone() { return new Builder().mergeFrom(buildPartial()); }
        @Override public Entry getDefaultInstanceForType() { return defaultInstance; }
        @Override public boolean isInitialized() { return true; }
        @Override public Entry build() { return buildPartial(); }
        @Override public Entry buildPartial() { return new Entry(getUnknownFields()); }
        @Override public Builder mergeFrom(Entry other) {
            return setUnknownFields(getUnknownFields().concat(other.unknownFields));
        }
        @Override public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return mergeFrom(PARSER.parsePartialFrom(input, extensionRegistry));
        }
    }
}
