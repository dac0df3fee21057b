// Written by hand in the shape that protoc 2.5.0 gives for src/main/proto/MsgLA.proto (the
// README says why); keep the two in step.
package com.evrovan.web.normdb;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

/**
 * Holds five message types of the proto package normdb and the FileDescriptor they share. The
 * static block at the bottom builds that descriptor when MsgLA loads. Every message keeps its
 * values in plain fields plus an int bitmask of the fields that were set, and gets those values
 * only through its nested Builder.
 */
public final class MsgLA {
  /**
   * Only a holder of nested types and the descriptor; it is never instantiated.
   */
  private MsgLA() {}


  /**
   * Message index 0 of the file descriptor, with eight optional fields numbered 1 to 8, in the
   * order DocSigItem.toProto sets them. It has no setters: values are written only by
   * Builder.buildPartial. has* reads bitField0_, so a field set explicitly to 0 still reports
   * present.
   */
  public static final class MsgDocSig extends GeneratedMessage {
    /**
     * Built with the no-argument constructor, so every field holds its default and bitField0_ is
     * 0. Builder.mergeFrom compares against this instance by identity to skip merging.
     */
    private static final MsgDocSig defaultInstance = new MsgDocSig();
    /**
     * Wire fields whose numbers the descriptor does not name are kept here, taken from the
     * builder, and come back through getUnknownFields.
     */
    private final UnknownFieldSet unknownFields;
    /**
     * Bit 1<<(n-1) is set when field number n was set. For example, setSig followed by
     * setSelectTag gives 0x02 | 0x80 = 0x82, so hasSig and hasSelectTag are true and hasSiteRank
     * is false.
     */
    private int bitField0_;
    /**
     * These defaults match the builder's and the descriptor's implicit ones: 0 for numbers and ""
     * for the string.
     */
    private int siteRank_ = 0;
    private java.lang.String sig_ = "";
    private long buildTime_ = 0L;
    private long fetchTime_ = 0L;
    private long lastModifyTime_ = 0L;
    private int pageCharacter_ = 0;
    private int pageCharacter2_ = 0;
    private int selectTag_ = 0;

    /**
     * Used only for defaultInstance, which takes the shared empty UnknownFieldSet.
     */
    private MsgDocSig() {
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    /**
     * Takes only the unknown fields from the builder. buildPartial copies bitField0_ and the
     * values in afterwards, so an object from this constructor alone is not yet complete.
     */
    private MsgDocSig(Builder builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }

    public static MsgDocSig getDefaultInstance() {
      return defaultInstance;
    }

    public MsgDocSig getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }

    /**
     * Index 0 because MsgDocSig is the first addMessageType in the static block; reordering the
     * types there means changing every such index.
     */
    public static final Descriptors.Descriptor getDescriptor() {
      return MsgLA.getDescriptor().getMessageTypes().get(0);
    }

    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable;

    /**
     * Built lazily under the class lock, so concurrent first callers build it only once; the
     * message and its Builder share it. The names must follow the descriptor's field order. Each
     * name is the suffix of the get, has, set and clear methods that the table finds by
     * reflection, so renaming one of those methods breaks the table when it is built.
     */
    private static synchronized GeneratedMessage.FieldAccessorTable accessorTable() {
      if (fieldAccessorTable == null) {
        fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(getDescriptor(),
            new java.lang.String[] { "SiteRank", "Sig", "BuildTime", "FetchTime", "LastModifyTime", "PageCharacter", "PageCharacter2", "SelectTag" },
            MsgDocSig.class, Builder.class);
      }
      return fieldAccessorTable;
    }

    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
      return accessorTable();
    }

    /**
     * Reads the wire form by merging it into a fresh builder. If the stream is malformed, the
     * exception carries the fields read so far through setUnfinishedMessage. A plain IOException
     * is rewrapped as InvalidProtocolBufferException with the same message and the same partial
     * message attached.
     */
    public static final Parser<MsgDocSig> PARSER = new AbstractParser<MsgDocSig>() {
      public MsgDocSig parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    @Override
    public Parser<MsgDocSig> getParserForType() {
      return PARSER;
    }

    /**
     * getSiteRank returns 0 both when the field is unset and when it was set to 0, so use
     * hasSiteRank to tell the two apart.
     */
    public boolean hasSiteRank() {
      return (bitField0_ & 0x00000001) != 0;
    }

    public int getSiteRank() {
      return siteRank_;
    }

    public boolean hasSig() {
      return (bitField0_ & 0x00000002) != 0;
    }

    public java.lang.String getSig() {
      return sig_;
    }

    public boolean hasBuildTime() {
      return (bitField0_ & 0x00000004) != 0;
    }

    public long getBuildTime() {
      return buildTime_;
    }

    public boolean hasFetchTime() {
      return (bitField0_ & 0x00000008) != 0;
    }

    public long getFetchTime() {
      return fetchTime_;
    }

    public boolean hasLastModifyTime() {
      return (bitField0_ & 0x00000010) != 0;
    }

    public long getLastModifyTime() {
      return lastModifyTime_;
    }

    public boolean hasPageCharacter() {
      return (bitField0_ & 0x00000020) != 0;
    }

    public int getPageCharacter() {
      return pageCharacter_;
    }

    public boolean hasPageCharacter2() {
      return (bitField0_ & 0x00000040) != 0;
    }

    public int getPageCharacter2() {
      return pageCharacter2_;
    }

    public boolean hasSelectTag() {
      return (bitField0_ & 0x00000080) != 0;
    }

    public int getSelectTag() {
      return selectTag_;
    }

    /**
     * Always true: the field helper declares every field LABEL_OPTIONAL, so no missing field can
     * make a message incomplete.
     */
    public final boolean isInitialized() {
      return true;
    }

    /**
     * Throws InvalidProtocolBufferException for malformed bytes; when it does, the partial message
     * goes with the exception.
     */
    public static MsgDocSig parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    /**
     * Reads the stream to its end as one message, not a length-prefixed one.
     */
    public static MsgDocSig parseFrom(java.io.InputStream input) throws java.io.IOException {
      return PARSER.parseFrom(input);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    /**
     * Copies only the prototype's fields whose has bits are set. A default-instance prototype
     * therefore yields an empty builder.
     */
    public static Builder newBuilder(MsgDocSig prototype) {
      return newBuilder().mergeFrom(prototype);
    }

    public Builder newBuilderForType() {
      return newBuilder();
    }

    /**
     * Changes to the returned builder never reach this message, which has no setters.
     */
    public Builder toBuilder() {
      return newBuilder(this);
    }

    /**
     * The library calls this overload to get a builder that reports its changes to the given
     * parent builder.
     */
    @Override
    protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
      return new Builder(parent);
    }

    /**
     * Mutable counterpart of MsgDocSig, with the same fields and the same bit layout. build and
     * buildPartial copy the values into a new message, so the builder stays usable and later
     * setters do not change messages already built.
     */
    public static final class Builder extends GeneratedMessage.Builder<Builder> {
      private int bitField0_;
      private int siteRank_ = 0;
      private java.lang.String sig_ = "";
      private long buildTime_ = 0L;
      private long fetchTime_ = 0L;
      private long lastModifyTime_ = 0L;
      private int pageCharacter_ = 0;
      private int pageCharacter2_ = 0;
      private int selectTag_ = 0;

      private Builder() {
      }

      private Builder(GeneratedMessage.BuilderParent parent) {
        super(parent);
      }

      protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return accessorTable();
      }

      /**
       * super.clear resets the unknown fields held by the base builder. Resetting bitField0_ to 0
       * makes every has* false again.
       */
      public Builder clear() {
        super.clear();
        siteRank_ = 0;
        sig_ = "";
        buildTime_ = 0L;
        fetchTime_ = 0L;
        lastModifyTime_ = 0L;
        pageCharacter_ = 0;
        pageCharacter2_ = 0;
        selectTag_ = 0;
        bitField0_ = 0;
        return this;
      }

      /**
       * A snapshot from buildPartial is merged into a fresh builder, so only set fields and
       * unknown fields are carried over to the copy.
       */
      public Builder clone() {
        return new Builder().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor getDescriptorForType() {
        return MsgDocSig.getDescriptor();
      }

      public MsgDocSig getDefaultInstanceForType() {
        return MsgDocSig.getDefaultInstance();
      }

      /**
       * Same as buildPartial, because isInitialized always returns true and so nothing is ever
       * missing.
       */
      public MsgDocSig build() {
        return buildPartial();
      }

      /**
       * The constructor picks up the unknown fields; the has bits and every value are copied after
       * it. onBuilt then tells the base builder that a message was built.
       */
      public MsgDocSig buildPartial() {
        MsgDocSig result = new MsgDocSig(this);
        result.bitField0_ = bitField0_;
        result.siteRank_ = getSiteRank();
        result.sig_ = getSig();
        result.buildTime_ = getBuildTime();
        result.fetchTime_ = getFetchTime();
        result.lastModifyTime_ = getLastModifyTime();
        result.pageCharacter_ = getPageCharacter();
        result.pageCharacter2_ = getPageCharacter2();
        result.selectTag_ = getSelectTag();
        onBuilt();
        return result;
      }

      /**
       * A MsgDocSig goes to the typed merge. Any other message is left to the base builder's
       * descriptor-driven merge, which rejects a message of a different type.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof MsgDocSig) {
          return mergeFrom((MsgDocSig) other);
        }
        super.mergeFrom(other);
        return this;
      }

      /**
       * An identity check with the default instance returns at once. Otherwise each field set in
       * other overwrites ours, and unset fields leave ours alone. For example, ours siteRank 5 and
       * sig "a", merged with other holding only sig "b", gives siteRank 5 and sig "b". Unknown
       * fields are merged last.
       */
      public Builder mergeFrom(MsgDocSig other) {
        if (other == MsgDocSig.getDefaultInstance()) {
          return this;
        }
        if (other.hasSiteRank()) {
          setSiteRank(other.getSiteRank());
        }
        if (other.hasSig()) {
          setSig(other.getSig());
        }
        if (other.hasBuildTime()) {
          setBuildTime(other.getBuildTime());
        }
        if (other.hasFetchTime()) {
          setFetchTime(other.getFetchTime());
        }
        if (other.hasLastModifyTime()) {
          setLastModifyTime(other.getLastModifyTime());
        }
        if (other.hasPageCharacter()) {
          setPageCharacter(other.getPageCharacter());
        }
        if (other.hasPageCharacter2()) {
          setPageCharacter2(other.getPageCharacter2());
        }
        if (other.hasSelectTag()) {
          setSelectTag(other.getSelectTag());
        }
        mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public boolean hasSiteRank() {
        return (bitField0_ & 0x00000001) != 0;
      }

      public int getSiteRank() {
        return siteRank_;
      }

      /**
       * The bit is set even when the value is 0, so a later merge into another builder copies the
       * 0 over that builder's value.
       */
      public Builder setSiteRank(int value) {
        bitField0_ |= 0x00000001;
        siteRank_ = value;
        onChanged();
        return this;
      }

      /**
       * Clearing both the bit and the value means that merging this builder into another leaves
       * the other's siteRank untouched.
       */
      public Builder clearSiteRank() {
        bitField0_ &= ~0x00000001;
        siteRank_ = 0;
        onChanged();
        return this;
      }

      public boolean hasSig() {
        return (bitField0_ & 0x00000002) != 0;
      }

      public java.lang.String getSig() {
        return sig_;
      }

      /**
       * A null throws NullPointerException before any state changes, so the builder keeps its
       * earlier sig and bit.
       */
      public Builder setSig(java.lang.String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        sig_ = value;
        onChanged();
        return this;
      }

      public Builder clearSig() {
        bitField0_ &= ~0x00000002;
        sig_ = "";
        onChanged();
        return this;
      }

      public boolean hasBuildTime() {
        return (bitField0_ & 0x00000004) != 0;
      }

      public long getBuildTime() {
        return buildTime_;
      }

      /**
       * Times are int64 fields (TYPE_INT64) and hold the full long; buildTime is field 3, with bit
       * 0x04.
       */
      public Builder setBuildTime(long value) {
        bitField0_ |= 0x00000004;
        buildTime_ = value;
        onChanged();
        return this;
      }

      public Builder clearBuildTime() {
        bitField0_ &= ~0x00000004;
        buildTime_ = 0L;
        onChanged();
        return this;
      }

      public boolean hasFetchTime() {
        return (bitField0_ & 0x00000008) != 0;
      }

      public long getFetchTime() {
        return fetchTime_;
      }

      public Builder setFetchTime(long value) {
        bitField0_ |= 0x00000008;
        fetchTime_ = value;
        onChanged();
        return this;
      }

      public Builder clearFetchTime() {
        bitField0_ &= ~0x00000008;
        fetchTime_ = 0L;
        onChanged();
        return this;
      }

      public boolean hasLastModifyTime() {
        return (bitField0_ & 0x00000010) != 0;
      }

      public long getLastModifyTime() {
        return lastModifyTime_;
      }

      public Builder setLastModifyTime(long value) {
        bitField0_ |= 0x00000010;
        lastModifyTime_ = value;
        onChanged();
        return this;
      }

      public Builder clearLastModifyTime() {
        bitField0_ &= ~0x00000010;
        lastModifyTime_ = 0L;
        onChanged();
        return this;
      }

      public boolean hasPageCharacter() {
        return (bitField0_ & 0x00000020) != 0;
      }

      public int getPageCharacter() {
        return pageCharacter_;
      }

      public Builder setPageCharacter(int value) {
        bitField0_ |= 0x00000020;
        pageCharacter_ = value;
        onChanged();
        return this;
      }

      public Builder clearPageCharacter() {
        bitField0_ &= ~0x00000020;
        pageCharacter_ = 0;
        onChanged();
        return this;
      }

      public boolean hasPageCharacter2() {
        return (bitField0_ & 0x00000040) != 0;
      }

      public int getPageCharacter2() {
        return pageCharacter2_;
      }

      public Builder setPageCharacter2(int value) {
        bitField0_ |= 0x00000040;
        pageCharacter2_ = value;
        onChanged();
        return this;
      }

      public Builder clearPageCharacter2() {
        bitField0_ &= ~0x00000040;
        pageCharacter2_ = 0;
        onChanged();
        return this;
      }

      public boolean hasSelectTag() {
        return (bitField0_ & 0x00000080) != 0;
      }

      public int getSelectTag() {
        return selectTag_;
      }

      /**
       * selectTag is field 8 and uses bit 0x80, the highest bit this message uses.
       */
      public Builder setSelectTag(int value) {
        bitField0_ |= 0x00000080;
        selectTag_ = value;
        onChanged();
        return this;
      }

      public Builder clearSelectTag() {
        bitField0_ &= ~0x00000080;
        selectTag_ = 0;
        onChanged();
        return this;
      }

    }
  }


  /**
   * Message index 1, with six optional fields: pageRank, userRank, a float probability, tag,
   * titleLength and a string titleMD5. Their bits run from 0x01 to 0x20 in the same order as the
   * field numbers 1 to 6.
   */
  public static final class MsgSelectDoc extends GeneratedMessage {
    /**
     * Only an identity reference for the typed merge and the combo's unset selectDoc; all of its
     * fields are at their defaults.
     */
    private static final MsgSelectDoc defaultInstance = new MsgSelectDoc();
    private final UnknownFieldSet unknownFields;
    private int bitField0_;
    private int pageRank_ = 0;
    private int userRank_ = 0;
    /**
     * Stored as a 32-bit float (TYPE_FLOAT). Setting 0F still sets bit 0x04, so hasProbability
     * tells an explicit 0 from an unset field.
     */
    private float probability_ = 0F;
    private int tag_ = 0;
    private int titleLength_ = 0;
    private java.lang.String titleMD5_ = "";

    private MsgSelectDoc() {
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    private MsgSelectDoc(Builder builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }

    public static MsgSelectDoc getDefaultInstance() {
      return defaultInstance;
    }

    public MsgSelectDoc getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }

    public static final Descriptors.Descriptor getDescriptor() {
      // Index 1 because MsgSelectDoc is the second type added in the static block.
      return MsgLA.getDescriptor().getMessageTypes().get(1);
    }

    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable;

    /**
     * Lazily built under the class lock. The six names follow the descriptor's field order and
     * name the accessor methods that reflection looks up.
     */
    private static synchronized GeneratedMessage.FieldAccessorTable accessorTable() {
      if (fieldAccessorTable == null) {
        fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(getDescriptor(),
            new java.lang.String[] { "PageRank", "UserRank", "Probability", "Tag", "TitleLength", "TitleMD5" },
            MsgSelectDoc.class, Builder.class);
      }
      return fieldAccessorTable;
    }

    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
      return accessorTable();
    }

    /**
     * On malformed input, the fields read before the fault go out with the exception.
     */
    public static final Parser<MsgSelectDoc> PARSER = new AbstractParser<MsgSelectDoc>() {
      public MsgSelectDoc parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    @Override
    public Parser<MsgSelectDoc> getParserForType() {
      return PARSER;
    }

    public boolean hasPageRank() {
      return (bitField0_ & 0x00000001) != 0;
    }

    public int getPageRank() {
      return pageRank_;
    }

    public boolean hasUserRank() {
      return (bitField0_ & 0x00000002) != 0;
    }

    public int getUserRank() {
      return userRank_;
    }

    public boolean hasProbability() {
      return (bitField0_ & 0x00000004) != 0;
    }

    public float getProbability() {
      return probability_;
    }

    public boolean hasTag() {
      return (bitField0_ & 0x00000008) != 0;
    }

    public int getTag() {
      return tag_;
    }

    public boolean hasTitleLength() {
      return (bitField0_ & 0x00000010) != 0;
    }

    public int getTitleLength() {
      return titleLength_;
    }

    public boolean hasTitleMD5() {
      return (bitField0_ & 0x00000020) != 0;
    }

    public java.lang.String getTitleMD5() {
      return titleMD5_;
    }

    /**
     * True in every case, as all six fields are declared optional.
     */
    public final boolean isInitialized() {
      return true;
    }

    public static MsgSelectDoc parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static MsgSelectDoc parseFrom(java.io.InputStream input) throws java.io.IOException {
      return PARSER.parseFrom(input);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    /**
     * Only fields with their bits set are copied, so a prototype value that was never set stays
     * unset here.
     */
    public static Builder newBuilder(MsgSelectDoc prototype) {
      return newBuilder().mergeFrom(prototype);
    }

    public Builder newBuilderForType() {
      return newBuilder();
    }

    public Builder toBuilder() {
      return newBuilder(this);
    }

    @Override
    protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
      return new Builder(parent);
    }

    /**
     * Keeps the same six values and bits as MsgSelectDoc; each build makes a new message from
     * them.
     */
    public static final class Builder extends GeneratedMessage.Builder<Builder> {
      private int bitField0_;
      private int pageRank_ = 0;
      private int userRank_ = 0;
      private float probability_ = 0F;
      private int tag_ = 0;
      private int titleLength_ = 0;
      private java.lang.String titleMD5_ = "";

      private Builder() {
      }

      private Builder(GeneratedMessage.BuilderParent parent) {
        super(parent);
      }

      protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return accessorTable();
      }

      /**
       * Every has* is false again afterwards, and titleMD5 is back to "".
       */
      public Builder clear() {
        super.clear();
        pageRank_ = 0;
        userRank_ = 0;
        probability_ = 0F;
        tag_ = 0;
        titleLength_ = 0;
        titleMD5_ = "";
        bitField0_ = 0;
        return this;
      }

      public Builder clone() {
        return new Builder().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor getDescriptorForType() {
        return MsgSelectDoc.getDescriptor();
      }

      public MsgSelectDoc getDefaultInstanceForType() {
        return MsgSelectDoc.getDefaultInstance();
      }

      public MsgSelectDoc build() {
        return buildPartial();
      }

      /**
       * Copies the bits and then the values into a new message. Later setters on this builder
       * never touch that message.
       */
      public MsgSelectDoc buildPartial() {
        MsgSelectDoc result = new MsgSelectDoc(this);
        result.bitField0_ = bitField0_;
        result.pageRank_ = getPageRank();
        result.userRank_ = getUserRank();
        result.probability_ = getProbability();
        result.tag_ = getTag();
        result.titleLength_ = getTitleLength();
        result.titleMD5_ = getTitleMD5();
        onBuilt();
        return result;
      }

      public Builder mergeFrom(Message other) {
        if (other instanceof MsgSelectDoc) {
          return mergeFrom((MsgSelectDoc) other);
        }
        super.mergeFrom(other);
        return this;
      }

      /**
       * Fields set in other overwrite ours and unset ones are skipped; passing the default
       * instance changes nothing.
       */
      public Builder mergeFrom(MsgSelectDoc other) {
        if (other == MsgSelectDoc.getDefaultInstance()) {
          return this;
        }
        if (other.hasPageRank()) {
          setPageRank(other.getPageRank());
        }
        if (other.hasUserRank()) {
          setUserRank(other.getUserRank());
        }
        if (other.hasProbability()) {
          setProbability(other.getProbability());
        }
        if (other.hasTag()) {
          setTag(other.getTag());
        }
        if (other.hasTitleLength()) {
          setTitleLength(other.getTitleLength());
        }
        if (other.hasTitleMD5()) {
          setTitleMD5(other.getTitleMD5());
        }
        mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public boolean hasPageRank() {
        return (bitField0_ & 0x00000001) != 0;
      }

      public int getPageRank() {
        return pageRank_;
      }

      public Builder setPageRank(int value) {
        bitField0_ |= 0x00000001;
        pageRank_ = value;
        onChanged();
        return this;
      }

      public Builder clearPageRank() {
        bitField0_ &= ~0x00000001;
        pageRank_ = 0;
        onChanged();
        return this;
      }

      public boolean hasUserRank() {
        return (bitField0_ & 0x00000002) != 0;
      }

      public int getUserRank() {
        return userRank_;
      }

      public Builder setUserRank(int value) {
        bitField0_ |= 0x00000002;
        userRank_ = value;
        onChanged();
        return this;
      }

      public Builder clearUserRank() {
        bitField0_ &= ~0x00000002;
        userRank_ = 0;
        onChanged();
        return this;
      }

      public boolean hasProbability() {
        return (bitField0_ & 0x00000004) != 0;
      }

      public float getProbability() {
        return probability_;
      }

      /**
       * Any float, including NaN or -0.0F, is stored as given.
       */
      public Builder setProbability(float value) {
        bitField0_ |= 0x00000004;
        probability_ = value;
        onChanged();
        return this;
      }

      public Builder clearProbability() {
        bitField0_ &= ~0x00000004;
        probability_ = 0F;
        onChanged();
        return this;
      }

      public boolean hasTag() {
        return (bitField0_ & 0x00000008) != 0;
      }

      public int getTag() {
        return tag_;
      }

      public Builder setTag(int value) {
        bitField0_ |= 0x00000008;
        tag_ = value;
        onChanged();
        return this;
      }

      public Builder clearTag() {
        bitField0_ &= ~0x00000008;
        tag_ = 0;
        onChanged();
        return this;
      }

      public boolean hasTitleLength() {
        return (bitField0_ & 0x00000010) != 0;
      }

      public int getTitleLength() {
        return titleLength_;
      }

      public Builder setTitleLength(int value) {
        bitField0_ |= 0x00000010;
        titleLength_ = value;
        onChanged();
        return this;
      }

      public Builder clearTitleLength() {
        bitField0_ &= ~0x00000010;
        titleLength_ = 0;
        onChanged();
        return this;
      }

      public boolean hasTitleMD5() {
        return (bitField0_ & 0x00000020) != 0;
      }

      public java.lang.String getTitleMD5() {
        return titleMD5_;
      }

      /**
       * A null is refused before bit 0x20 is set, so a failed call leaves the field unset or
       * unchanged.
       */
      public Builder setTitleMD5(java.lang.String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000020;
        titleMD5_ = value;
        onChanged();
        return this;
      }

      public Builder clearTitleMD5() {
        bitField0_ &= ~0x00000020;
        titleMD5_ = "";
        onChanged();
        return this;
      }

    }
  }


  /**
   * Message index 2, with two optional string fields, title (bit 0x01) and ctitle (bit 0x02); both
   * default to "".
   */
  public static final class MsgPageTitle extends GeneratedMessage {
    private static final MsgPageTitle defaultInstance = new MsgPageTitle();
    private final UnknownFieldSet unknownFields;
    private int bitField0_;
    private java.lang.String title_ = "";
    private java.lang.String ctitle_ = "";

    private MsgPageTitle() {
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    private MsgPageTitle(Builder builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }

    public static MsgPageTitle getDefaultInstance() {
      return defaultInstance;
    }

    public MsgPageTitle getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }

    /**
     * Index 2 matches the third addMessageType in the static block.
     */
    public static final Descriptors.Descriptor getDescriptor() {
      return MsgLA.getDescriptor().getMessageTypes().get(2);
    }

    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable;

    /**
     * Built once under the class lock. "Title" and "Ctitle" must stay in the descriptor's order,
     * and must match the method names exactly.
     */
    private static synchronized GeneratedMessage.FieldAccessorTable accessorTable() {
      if (fieldAccessorTable == null) {
        fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(getDescriptor(),
            new java.lang.String[] { "Title", "Ctitle" },
            MsgPageTitle.class, Builder.class);
      }
      return fieldAccessorTable;
    }

    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
      return accessorTable();
    }

    /**
     * Keeps whatever title fields were read before a fault, attached to the thrown exception.
     */
    public static final Parser<MsgPageTitle> PARSER = new AbstractParser<MsgPageTitle>() {
      public MsgPageTitle parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    @Override
    public Parser<MsgPageTitle> getParserForType() {
      return PARSER;
    }

    public boolean hasTitle() {
      return (bitField0_ & 0x00000001) != 0;
    }

    public java.lang.String getTitle() {
      return title_;
    }

    public boolean hasCtitle() {
      return (bitField0_ & 0x00000002) != 0;
    }

    public java.lang.String getCtitle() {
      return ctitle_;
    }

    /**
     * Always true: both fields are optional.
     */
    public final boolean isInitialized() {
      return true;
    }

    public static MsgPageTitle parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static MsgPageTitle parseFrom(java.io.InputStream input) throws java.io.IOException {
      return PARSER.parseFrom(input);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static Builder newBuilder(MsgPageTitle prototype) {
      return newBuilder().mergeFrom(prototype);
    }

    public Builder newBuilderForType() {
      return newBuilder();
    }

    public Builder toBuilder() {
      return newBuilder(this);
    }

    @Override
    protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
      return new Builder(parent);
    }

    /**
     * Holds both strings and their bits; buildPartial copies them into a new MsgPageTitle.
     */
    public static final class Builder extends GeneratedMessage.Builder<Builder> {
      private int bitField0_;
      private java.lang.String title_ = "";
      private java.lang.String ctitle_ = "";

      private Builder() {
      }

      private Builder(GeneratedMessage.BuilderParent parent) {
        super(parent);
      }

      protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return accessorTable();
      }

      /**
       * Both strings go back to "" and bitField0_ to 0, so neither field reports present.
       */
      public Builder clear() {
        super.clear();
        title_ = "";
        ctitle_ = "";
        bitField0_ = 0;
        return this;
      }

      public Builder clone() {
        return new Builder().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor getDescriptorForType() {
        return MsgPageTitle.getDescriptor();
      }

      public MsgPageTitle getDefaultInstanceForType() {
        return MsgPageTitle.getDefaultInstance();
      }

      public MsgPageTitle build() {
        return buildPartial();
      }

      /**
       * The copied bits decide hasTitle and hasCtitle on the built message, whatever the string
       * values are.
       */
      public MsgPageTitle buildPartial() {
        MsgPageTitle result = new MsgPageTitle(this);
        result.bitField0_ = bitField0_;
        result.title_ = getTitle();
        result.ctitle_ = getCtitle();
        onBuilt();
        return result;
      }

      public Builder mergeFrom(Message other) {
        if (other instanceof MsgPageTitle) {
          return mergeFrom((MsgPageTitle) other);
        }
        super.mergeFrom(other);
        return this;
      }

      /**
       * An empty string that was explicitly set in other still overwrites ours, because only the
       * bits are checked.
       */
      public Builder mergeFrom(MsgPageTitle other) {
        if (other == MsgPageTitle.getDefaultInstance()) {
          return this;
        }
        if (other.hasTitle()) {
          setTitle(other.getTitle());
        }
        if (other.hasCtitle()) {
          setCtitle(other.getCtitle());
        }
        mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public boolean hasTitle() {
        return (bitField0_ & 0x00000001) != 0;
      }

      public java.lang.String getTitle() {
        return title_;
      }

      /**
       * A null is refused before bit 0x01 is set.
       */
      public Builder setTitle(java.lang.String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        title_ = value;
        onChanged();
        return this;
      }

      public Builder clearTitle() {
        bitField0_ &= ~0x00000001;
        title_ = "";
        onChanged();
        return this;
      }

      public boolean hasCtitle() {
        return (bitField0_ & 0x00000002) != 0;
      }

      public java.lang.String getCtitle() {
        return ctitle_;
      }

      /**
       * A null is refused before bit 0x02 is set.
       */
      public Builder setCtitle(java.lang.String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        ctitle_ = value;
        onChanged();
        return this;
      }

      public Builder clearCtitle() {
        bitField0_ &= ~0x00000002;
        ctitle_ = "";
        onChanged();
        return this;
      }

    }
  }


  /**
   * Message index 3, with three optional message fields that refer to MsgDocSig, MsgSelectDoc and
   * MsgPageTitle by their full names ".normdb.…". Unset sub-messages are their types' default
   * instances, never null. Reading one therefore always succeeds, and hasDocSig, hasSelectDoc and
   * hasPageTitle are the only way to tell an unset field from an empty one.
   */
  public static final class MsgLACombo extends GeneratedMessage {
    private static final MsgLACombo defaultInstance = new MsgLACombo();
    private final UnknownFieldSet unknownFields;
    private int bitField0_;
    /**
     * Points at the shared default until buildPartial copies in the builder's sub-message.
     */
    private MsgDocSig docSig_ = MsgDocSig.getDefaultInstance();
    private MsgSelectDoc selectDoc_ = MsgSelectDoc.getDefaultInstance();
    private MsgPageTitle pageTitle_ = MsgPageTitle.getDefaultInstance();

    private MsgLACombo() {
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    private MsgLACombo(Builder builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }

    public static MsgLACombo getDefaultInstance() {
      return defaultInstance;
    }

    public MsgLACombo getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }

    public static final Descriptors.Descriptor getDescriptor() {
      // Index 3 because MsgLACombo is the fourth type added in the static block.
      return MsgLA.getDescriptor().getMessageTypes().get(3);
    }

    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable;

    /**
     * Built once under the class lock. The three names must match the has, get, set and clear
     * methods here for the descriptor fields docSig, selectDoc and pageTitle.
     */
    private static synchronized GeneratedMessage.FieldAccessorTable accessorTable() {
      if (fieldAccessorTable == null) {
        fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(getDescriptor(),
            new java.lang.String[] { "DocSig", "SelectDoc", "PageTitle" },
            MsgLACombo.class, Builder.class);
      }
      return fieldAccessorTable;
    }

    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
      return accessorTable();
    }

    /**
     * Nested messages read before a fault are kept in the partial message attached to the
     * exception.
     */
    public static final Parser<MsgLACombo> PARSER = new AbstractParser<MsgLACombo>() {
      public MsgLACombo parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    @Override
    public Parser<MsgLACombo> getParserForType() {
      return PARSER;
    }

    /**
     * Bits 0x01, 0x02 and 0x04 stand for docSig, selectDoc and pageTitle.
     */
    public boolean hasDocSig() {
      return (bitField0_ & 0x00000001) != 0;
    }

    public MsgDocSig getDocSig() {
      return docSig_;
    }

    public boolean hasSelectDoc() {
      return (bitField0_ & 0x00000002) != 0;
    }

    public MsgSelectDoc getSelectDoc() {
      return selectDoc_;
    }

    public boolean hasPageTitle() {
      return (bitField0_ & 0x00000004) != 0;
    }

    public MsgPageTitle getPageTitle() {
      return pageTitle_;
    }

    /**
     * Always true, as none of the fields, nested ones included, is required.
     */
    public final boolean isInitialized() {
      return true;
    }

    public static MsgLACombo parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static MsgLACombo parseFrom(java.io.InputStream input) throws java.io.IOException {
      return PARSER.parseFrom(input);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    /**
     * Merging the prototype combines sub-messages through mergeDocSig and its peers; it does not
     * share the prototype's builders.
     */
    public static Builder newBuilder(MsgLACombo prototype) {
      return newBuilder().mergeFrom(prototype);
    }

    public Builder newBuilderForType() {
      return newBuilder();
    }

    public Builder toBuilder() {
      return newBuilder(this);
    }

    @Override
    protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
      return new Builder(parent);
    }

    /**
     * Each sub-field is held either as a built message (docSig_) or, after getDocSigBuilder, as a
     * live sub-builder (docSigBuilder_). When the sub-builder is non-null, getDocSig and
     * buildPartial use it and ignore docSig_. setDocSig and clearDocSig drop the sub-builder.
     */
    public static final class Builder extends GeneratedMessage.Builder<Builder> {
      private int bitField0_;
      private MsgDocSig docSig_ = MsgDocSig.getDefaultInstance();
      /**
       * Null until getDocSigBuilder creates it. It stays in use until a set, a clear or clear()
       * drops it.
       */
      private MsgDocSig.Builder docSigBuilder_;
      private MsgSelectDoc selectDoc_ = MsgSelectDoc.getDefaultInstance();
      private MsgSelectDoc.Builder selectDocBuilder_;
      private MsgPageTitle pageTitle_ = MsgPageTitle.getDefaultInstance();
      private MsgPageTitle.Builder pageTitleBuilder_;

      private Builder() {
      }

      private Builder(GeneratedMessage.BuilderParent parent) {
        super(parent);
      }

      protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return accessorTable();
      }

      /**
       * Builders handed out earlier are dropped here, so their later changes no longer reach this
       * builder.
       */
      public Builder clear() {
        super.clear();
        docSig_ = MsgDocSig.getDefaultInstance();
        docSigBuilder_ = null;
        selectDoc_ = MsgSelectDoc.getDefaultInstance();
        selectDocBuilder_ = null;
        pageTitle_ = MsgPageTitle.getDefaultInstance();
        pageTitleBuilder_ = null;
        bitField0_ = 0;
        return this;
      }

      /**
       * buildPartial snapshots every live sub-builder, so the copy holds built sub-messages and
       * shares no sub-builder with this one.
       */
      public Builder clone() {
        return new Builder().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor getDescriptorForType() {
        return MsgLACombo.getDescriptor();
      }

      public MsgLACombo getDefaultInstanceForType() {
        return MsgLACombo.getDefaultInstance();
      }

      public MsgLACombo build() {
        return buildPartial();
      }

      /**
       * getDocSig and its peers build from any live sub-builder at this moment, so the result
       * holds a snapshot. Changes made later to a sub-builder show up only in the next build.
       */
      public MsgLACombo buildPartial() {
        MsgLACombo result = new MsgLACombo(this);
        result.bitField0_ = bitField0_;
        result.docSig_ = getDocSig();
        result.selectDoc_ = getSelectDoc();
        result.pageTitle_ = getPageTitle();
        onBuilt();
        return result;
      }

      public Builder mergeFrom(Message other) {
        if (other instanceof MsgLACombo) {
          return mergeFrom((MsgLACombo) other);
        }
        super.mergeFrom(other);
        return this;
      }

      /**
       * Sub-messages are merged field by field through mergeDocSig and its peers rather than
       * replaced. Sub-messages unset in other are left as they are.
       */
      public Builder mergeFrom(MsgLACombo other) {
        if (other == MsgLACombo.getDefaultInstance()) {
          return this;
        }
        if (other.hasDocSig()) {
          mergeDocSig(other.getDocSig());
        }
        if (other.hasSelectDoc()) {
          mergeSelectDoc(other.getSelectDoc());
        }
        if (other.hasPageTitle()) {
          mergePageTitle(other.getPageTitle());
        }
        mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public boolean hasDocSig() {
        return (bitField0_ & 0x00000001) != 0;
      }

      /**
       * When a sub-builder exists, each call builds a new MsgDocSig from it.
       */
      public MsgDocSig getDocSig() {
        return docSigBuilder_ != null ? docSigBuilder_.buildPartial() : docSig_;
      }

      /**
       * Replaces the whole sub-message and drops any sub-builder. A builder obtained earlier from
       * getDocSigBuilder is then detached, and its changes are no longer seen.
       */
      public Builder setDocSig(MsgDocSig value) {
        if (value == null) {
          throw new NullPointerException();
        }
        docSig_ = value;
        docSigBuilder_ = null;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }

      /**
       * If a docSig is present and is not the default instance, the two are combined: our fields
       * are kept and the fields set in value override them. For example, ours siteRank 3 and sig
       * "a", with value holding only sig "b", gives siteRank 3 and sig "b". Otherwise value is
       * taken as it is. In both cases the result goes through setDocSig, which also drops any
       * sub-builder.
       */
      public Builder mergeDocSig(MsgDocSig value) {
        if (hasDocSig() && getDocSig() != MsgDocSig.getDefaultInstance()) {
          value = MsgDocSig.newBuilder(getDocSig()).mergeFrom(value).buildPartial();
        }
        return setDocSig(value);
      }

      /**
       * Drops the sub-builder and the bit, so hasDocSig is false and getDocSig returns the default
       * instance.
       */
      public Builder clearDocSig() {
        docSig_ = MsgDocSig.getDefaultInstance();
        docSigBuilder_ = null;
        bitField0_ &= ~0x00000001;
        onChanged();
        return this;
      }

      /** A builder of this field whose changes the next buildPartial takes. */
      public MsgDocSig.Builder getDocSigBuilder() {
        // Starts from docSig_, which is the current value because no sub-builder exists yet. The
        // bit is set even if the caller never changes the builder, so the field then reads as
        // present with an empty sub-message.
        if (docSigBuilder_ == null) {
          docSigBuilder_ = MsgDocSig.newBuilder(docSig_);
        }
        bitField0_ |= 0x00000001;
        onChanged();
        return docSigBuilder_;
      }

      public boolean hasSelectDoc() {
        return (bitField0_ & 0x00000002) != 0;
      }

      /**
       * When a sub-builder exists, each call builds a new message from it; otherwise the stored
       * message is returned.
       */
      public MsgSelectDoc getSelectDoc() {
        return selectDocBuilder_ != null ? selectDocBuilder_.buildPartial() : selectDoc_;
      }

      /**
       * Drops any sub-builder from getSelectDocBuilder, which stops that builder's changes from
       * counting.
       */
      public Builder setSelectDoc(MsgSelectDoc value) {
        if (value == null) {
          throw new NullPointerException();
        }
        selectDoc_ = value;
        selectDocBuilder_ = null;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }

      /**
       * Combines with a present, non-default selectDoc, with value's set fields winning; otherwise
       * value is stored as it is.
       */
      public Builder mergeSelectDoc(MsgSelectDoc value) {
        if (hasSelectDoc() && getSelectDoc() != MsgSelectDoc.getDefaultInstance()) {
          value = MsgSelectDoc.newBuilder(getSelectDoc()).mergeFrom(value).buildPartial();
        }
        return setSelectDoc(value);
      }

      public Builder clearSelectDoc() {
        selectDoc_ = MsgSelectDoc.getDefaultInstance();
        selectDocBuilder_ = null;
        bitField0_ &= ~0x00000002;
        onChanged();
        return this;
      }

      /** A builder of this field whose changes the next buildPartial takes. */
      public MsgSelectDoc.Builder getSelectDocBuilder() {
        // Seeded from selectDoc_, and sets bit 0x02 whether or not anything is changed afterwards.
        if (selectDocBuilder_ == null) {
          selectDocBuilder_ = MsgSelectDoc.newBuilder(selectDoc_);
        }
        bitField0_ |= 0x00000002;
        onChanged();
        return selectDocBuilder_;
      }

      public boolean hasPageTitle() {
        return (bitField0_ & 0x00000004) != 0;
      }

      /**
       * Builds from the sub-builder if one exists; otherwise returns pageTitle_.
       */
      public MsgPageTitle getPageTitle() {
        return pageTitleBuilder_ != null ? pageTitleBuilder_.buildPartial() : pageTitle_;
      }

      /**
       * Replaces the title sub-message outright and drops any live sub-builder.
       */
      public Builder setPageTitle(MsgPageTitle value) {
        if (value == null) {
          throw new NullPointerException();
        }
        pageTitle_ = value;
        pageTitleBuilder_ = null;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }

      /**
       * A present, non-default pageTitle is merged with value, and value's set strings override
       * ours.
       */
      public Builder mergePageTitle(MsgPageTitle value) {
        if (hasPageTitle() && getPageTitle() != MsgPageTitle.getDefaultInstance()) {
          value = MsgPageTitle.newBuilder(getPageTitle()).mergeFrom(value).buildPartial();
        }
        return setPageTitle(value);
      }

      /**
       * After this, hasPageTitle is false and getPageTitle gives the default instance.
       */
      public Builder clearPageTitle() {
        pageTitle_ = MsgPageTitle.getDefaultInstance();
        pageTitleBuilder_ = null;
        bitField0_ &= ~0x00000004;
        onChanged();
        return this;
      }

      /** A builder of this field whose changes the next buildPartial takes. */
      public MsgPageTitle.Builder getPageTitleBuilder() {
        // Seeded from pageTitle_, and marks the field present once it is called.
        if (pageTitleBuilder_ == null) {
          pageTitleBuilder_ = MsgPageTitle.newBuilder(pageTitle_);
        }
        bitField0_ |= 0x00000004;
        onChanged();
        return pageTitleBuilder_;
      }

    }
  }


  /**
   * Message index 4, with fifteen flat optional fields. They cover all of MsgSelectDoc's and
   * MsgPageTitle's fields, and MsgDocSig's fields except selectTag, but are renumbered 1 to 15. A
   * field's number and bit therefore differ from those in the smaller messages: sig is number 4
   * with bit 0x08 here, but number 2 with bit 0x02 in MsgDocSig. As a result, the bytes of one
   * type do not read back as another.
   */
  public static final class MsgNormDbSelectDoc extends GeneratedMessage {
    private static final MsgNormDbSelectDoc defaultInstance = new MsgNormDbSelectDoc();
    private final UnknownFieldSet unknownFields;
    /**
     * Field number n uses bit 1<<(n-1). For example, ctitle is number 15 and uses 1<<14 = 0x4000.
     */
    private int bitField0_;
    /**
     * Each default matches the builder's and the descriptor's: 0 for numbers, 0F for probability
     * and "" for strings.
     */
    private int pageRank_ = 0;
    private int userRank_ = 0;
    private int siteRank_ = 0;
    private java.lang.String sig_ = "";
    private float probability_ = 0F;
    private int tag_ = 0;
    private long buildTime_ = 0L;
    private long fetchTime_ = 0L;
    private long lastModifyTime_ = 0L;
    private int pageCharacter_ = 0;
    private int pageCharacter2_ = 0;
    private int titleLength_ = 0;
    private java.lang.String titleMD5_ = "";
    private java.lang.String title_ = "";
    private java.lang.String ctitle_ = "";

    private MsgNormDbSelectDoc() {
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    private MsgNormDbSelectDoc(Builder builder) {
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }

    public static MsgNormDbSelectDoc getDefaultInstance() {
      return defaultInstance;
    }

    public MsgNormDbSelectDoc getDefaultInstanceForType() {
      return defaultInstance;
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }

    /**
     * Index 4 because MsgNormDbSelectDoc is the last type added in the static block.
     */
    public static final Descriptors.Descriptor getDescriptor() {
      return MsgLA.getDescriptor().getMessageTypes().get(4);
    }

    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable;

    /**
     * Built once under the class lock. All fifteen names must follow the descriptor's field order,
     * pageRank through ctitle, and match the method suffixes exactly.
     */
    private static synchronized GeneratedMessage.FieldAccessorTable accessorTable() {
      if (fieldAccessorTable == null) {
        fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(getDescriptor(),
            new java.lang.String[] { "PageRank", "UserRank", "SiteRank", "Sig", "Probability", "Tag", "BuildTime", "FetchTime", "LastModifyTime", "PageCharacter", "PageCharacter2", "TitleLength", "TitleMD5", "Title", "Ctitle" },
            MsgNormDbSelectDoc.class, Builder.class);
      }
      return fieldAccessorTable;
    }

    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
      return accessorTable();
    }

    /**
     * If the stream fails part-way, the fields decoded before the fault go out with the exception.
     */
    public static final Parser<MsgNormDbSelectDoc> PARSER = new AbstractParser<MsgNormDbSelectDoc>() {
      public MsgNormDbSelectDoc parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        Builder builder = newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };

    @Override
    public Parser<MsgNormDbSelectDoc> getParserForType() {
      return PARSER;
    }

    public boolean hasPageRank() {
      return (bitField0_ & 0x00000001) != 0;
    }

    public int getPageRank() {
      return pageRank_;
    }

    public boolean hasUserRank() {
      return (bitField0_ & 0x00000002) != 0;
    }

    public int getUserRank() {
      return userRank_;
    }

    public boolean hasSiteRank() {
      return (bitField0_ & 0x00000004) != 0;
    }

    public int getSiteRank() {
      return siteRank_;
    }

    public boolean hasSig() {
      return (bitField0_ & 0x00000008) != 0;
    }

    public java.lang.String getSig() {
      return sig_;
    }

    /**
     * probability is field 5 here and uses bit 0x10, where in MsgSelectDoc it is field 3 with bit
     * 0x04.
     */
    public boolean hasProbability() {
      return (bitField0_ & 0x00000010) != 0;
    }

    public float getProbability() {
      return probability_;
    }

    public boolean hasTag() {
      return (bitField0_ & 0x00000020) != 0;
    }

    public int getTag() {
      return tag_;
    }

    public boolean hasBuildTime() {
      return (bitField0_ & 0x00000040) != 0;
    }

    public long getBuildTime() {
      return buildTime_;
    }

    public boolean hasFetchTime() {
      return (bitField0_ & 0x00000080) != 0;
    }

    public long getFetchTime() {
      return fetchTime_;
    }

    public boolean hasLastModifyTime() {
      return (bitField0_ & 0x00000100) != 0;
    }

    public long getLastModifyTime() {
      return lastModifyTime_;
    }

    public boolean hasPageCharacter() {
      return (bitField0_ & 0x00000200) != 0;
    }

    public int getPageCharacter() {
      return pageCharacter_;
    }

    public boolean hasPageCharacter2() {
      return (bitField0_ & 0x00000400) != 0;
    }

    public int getPageCharacter2() {
      return pageCharacter2_;
    }

    public boolean hasTitleLength() {
      return (bitField0_ & 0x00000800) != 0;
    }

    public int getTitleLength() {
      return titleLength_;
    }

    public boolean hasTitleMD5() {
      return (bitField0_ & 0x00001000) != 0;
    }

    public java.lang.String getTitleMD5() {
      return titleMD5_;
    }

    public boolean hasTitle() {
      return (bitField0_ & 0x00002000) != 0;
    }

    public java.lang.String getTitle() {
      return title_;
    }

    public boolean hasCtitle() {
      return (bitField0_ & 0x00004000) != 0;
    }

    public java.lang.String getCtitle() {
      return ctitle_;
    }

    /**
     * Always true, since all fifteen fields are optional.
     */
    public final boolean isInitialized() {
      return true;
    }

    public static MsgNormDbSelectDoc parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }

    public static MsgNormDbSelectDoc parseFrom(java.io.InputStream input) throws java.io.IOException {
      return PARSER.parseFrom(input);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    /**
     * Copies only set fields, so a prototype's unset default values leave this builder's bits
     * clear.
     */
    public static Builder newBuilder(MsgNormDbSelectDoc prototype) {
      return newBuilder().mergeFrom(prototype);
    }

    public Builder newBuilderForType() {
      return newBuilder();
    }

    public Builder toBuilder() {
      return newBuilder(this);
    }

    @Override
    protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
      return new Builder(parent);
    }

    /**
     * Keeps all fifteen values and their bits. buildPartial copies them into a new message, so
     * this builder can keep changing without affecting built messages.
     */
    public static final class Builder extends GeneratedMessage.Builder<Builder> {
      private int bitField0_;
      private int pageRank_ = 0;
      private int userRank_ = 0;
      private int siteRank_ = 0;
      private java.lang.String sig_ = "";
      private float probability_ = 0F;
      private int tag_ = 0;
      private long buildTime_ = 0L;
      private long fetchTime_ = 0L;
      private long lastModifyTime_ = 0L;
      private int pageCharacter_ = 0;
      private int pageCharacter2_ = 0;
      private int titleLength_ = 0;
      private java.lang.String titleMD5_ = "";
      private java.lang.String title_ = "";
      private java.lang.String ctitle_ = "";

      private Builder() {
      }

      private Builder(GeneratedMessage.BuilderParent parent) {
        super(parent);
      }

      protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
        return accessorTable();
      }

      /**
       * Every value goes back to its default and bitField0_ to 0, so all fifteen has* return
       * false.
       */
      public Builder clear() {
        super.clear();
        pageRank_ = 0;
        userRank_ = 0;
        siteRank_ = 0;
        sig_ = "";
        probability_ = 0F;
        tag_ = 0;
        buildTime_ = 0L;
        fetchTime_ = 0L;
        lastModifyTime_ = 0L;
        pageCharacter_ = 0;
        pageCharacter2_ = 0;
        titleLength_ = 0;
        titleMD5_ = "";
        title_ = "";
        ctitle_ = "";
        bitField0_ = 0;
        return this;
      }

      public Builder clone() {
        return new Builder().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor getDescriptorForType() {
        return MsgNormDbSelectDoc.getDescriptor();
      }

      public MsgNormDbSelectDoc getDefaultInstanceForType() {
        return MsgNormDbSelectDoc.getDefaultInstance();
      }

      public MsgNormDbSelectDoc build() {
        return buildPartial();
      }

      /**
       * Copies the fifteen bits in one assignment, then each value. onBuilt informs the base
       * builder that a message was built.
       */
      public MsgNormDbSelectDoc buildPartial() {
        MsgNormDbSelectDoc result = new MsgNormDbSelectDoc(this);
        result.bitField0_ = bitField0_;
        result.pageRank_ = getPageRank();
        result.userRank_ = getUserRank();
        result.siteRank_ = getSiteRank();
        result.sig_ = getSig();
        result.probability_ = getProbability();
        result.tag_ = getTag();
        result.buildTime_ = getBuildTime();
        result.fetchTime_ = getFetchTime();
        result.lastModifyTime_ = getLastModifyTime();
        result.pageCharacter_ = getPageCharacter();
        result.pageCharacter2_ = getPageCharacter2();
        result.titleLength_ = getTitleLength();
        result.titleMD5_ = getTitleMD5();
        result.title_ = getTitle();
        result.ctitle_ = getCtitle();
        onBuilt();
        return result;
      }

      public Builder mergeFrom(Message other) {
        if (other instanceof MsgNormDbSelectDoc) {
          return mergeFrom((MsgNormDbSelectDoc) other);
        }
        super.mergeFrom(other);
        return this;
      }

      /**
       * Each field set in other overwrites ours, in field-number order, and unset fields are
       * skipped. The default instance is skipped whole by the identity check.
       */
      public Builder mergeFrom(MsgNormDbSelectDoc other) {
        if (other == MsgNormDbSelectDoc.getDefaultInstance()) {
          return this;
        }
        if (other.hasPageRank()) {
          setPageRank(other.getPageRank());
        }
        if (other.hasUserRank()) {
          setUserRank(other.getUserRank());
        }
        if (other.hasSiteRank()) {
          setSiteRank(other.getSiteRank());
        }
        if (other.hasSig()) {
          setSig(other.getSig());
        }
        if (other.hasProbability()) {
          setProbability(other.getProbability());
        }
        if (other.hasTag()) {
          setTag(other.getTag());
        }
        if (other.hasBuildTime()) {
          setBuildTime(other.getBuildTime());
        }
        if (other.hasFetchTime()) {
          setFetchTime(other.getFetchTime());
        }
        if (other.hasLastModifyTime()) {
          setLastModifyTime(other.getLastModifyTime());
        }
        if (other.hasPageCharacter()) {
          setPageCharacter(other.getPageCharacter());
        }
        if (other.hasPageCharacter2()) {
          setPageCharacter2(other.getPageCharacter2());
        }
        if (other.hasTitleLength()) {
          setTitleLength(other.getTitleLength());
        }
        if (other.hasTitleMD5()) {
          setTitleMD5(other.getTitleMD5());
        }
        if (other.hasTitle()) {
          setTitle(other.getTitle());
        }
        if (other.hasCtitle()) {
          setCtitle(other.getCtitle());
        }
        mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      public boolean hasPageRank() {
        return (bitField0_ & 0x00000001) != 0;
      }

      public int getPageRank() {
        return pageRank_;
      }

      public Builder setPageRank(int value) {
        bitField0_ |= 0x00000001;
        pageRank_ = value;
        onChanged();
        return this;
      }

      public Builder clearPageRank() {
        bitField0_ &= ~0x00000001;
        pageRank_ = 0;
        onChanged();
        return this;
      }

      public boolean hasUserRank() {
        return (bitField0_ & 0x00000002) != 0;
      }

      public int getUserRank() {
        return userRank_;
      }

      public Builder setUserRank(int value) {
        bitField0_ |= 0x00000002;
        userRank_ = value;
        onChanged();
        return this;
      }

      public Builder clearUserRank() {
        bitField0_ &= ~0x00000002;
        userRank_ = 0;
        onChanged();
        return this;
      }

      public boolean hasSiteRank() {
        return (bitField0_ & 0x00000004) != 0;
      }

      public int getSiteRank() {
        return siteRank_;
      }

      /**
       * siteRank is field 3 here and uses bit 0x04; in MsgDocSig it is field 1 with bit 0x01.
       */
      public Builder setSiteRank(int value) {
        bitField0_ |= 0x00000004;
        siteRank_ = value;
        onChanged();
        return this;
      }

      public Builder clearSiteRank() {
        bitField0_ &= ~0x00000004;
        siteRank_ = 0;
        onChanged();
        return this;
      }

      public boolean hasSig() {
        return (bitField0_ & 0x00000008) != 0;
      }

      public java.lang.String getSig() {
        return sig_;
      }

      /**
       * A null is refused before bit 0x08 is set.
       */
      public Builder setSig(java.lang.String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000008;
        sig_ = value;
        onChanged();
        return this;
      }

      public Builder clearSig() {
        bitField0_ &= ~0x00000008;
        sig_ = "";
        onChanged();
        return this;
      }

      public boolean hasProbability() {
        return (bitField0_ & 0x00000010) != 0;
      }

      public float getProbability() {
        return probability_;
      }

      /**
       * Any float is kept as given, and setting it sets bit 0x10 even for 0F.
       */
      public Builder setProbability(float value) {
        bitField0_ |= 0x00000010;
        probability_ = value;
        onChanged();
        return this;
      }

      public Builder clearProbability() {
        bitField0_ &= ~0x00000010;
        probability_ = 0F;
        onChanged();
        return this;
      }

      public boolean hasTag() {
        return (bitField0_ & 0x00000020) != 0;
      }

      public int getTag() {
        return tag_;
      }

      public Builder setTag(int value) {
        bitField0_ |= 0x00000020;
        tag_ = value;
        onChanged();
        return this;
      }

      public Builder clearTag() {
        bitField0_ &= ~0x00000020;
        tag_ = 0;
        onChanged();
        return this;
      }

      public boolean hasBuildTime() {
        return (bitField0_ & 0x00000040) != 0;
      }

      public long getBuildTime() {
        return buildTime_;
      }

      public Builder setBuildTime(long value) {
        bitField0_ |= 0x00000040;
        buildTime_ = value;
        onChanged();
        return this;
      }

      public Builder clearBuildTime() {
        bitField0_ &= ~0x00000040;
        buildTime_ = 0L;
        onChanged();
        return this;
      }

      public boolean hasFetchTime() {
        return (bitField0_ & 0x00000080) != 0;
      }

      public long getFetchTime() {
        return fetchTime_;
      }

      public Builder setFetchTime(long value) {
        bitField0_ |= 0x00000080;
        fetchTime_ = value;
        onChanged();
        return this;
      }

      public Builder clearFetchTime() {
        bitField0_ &= ~0x00000080;
        fetchTime_ = 0L;
        onChanged();
        return this;
      }

      public boolean hasLastModifyTime() {
        return (bitField0_ & 0x00000100) != 0;
      }

      public long getLastModifyTime() {
        return lastModifyTime_;
      }

      /**
       * lastModifyTime is field 9 and uses bit 0x100, the first bit above the low byte.
       */
      public Builder setLastModifyTime(long value) {
        bitField0_ |= 0x00000100;
        lastModifyTime_ = value;
        onChanged();
        return this;
      }

      public Builder clearLastModifyTime() {
        bitField0_ &= ~0x00000100;
        lastModifyTime_ = 0L;
        onChanged();
        return this;
      }

      public boolean hasPageCharacter() {
        return (bitField0_ & 0x00000200) != 0;
      }

      public int getPageCharacter() {
        return pageCharacter_;
      }

      public Builder setPageCharacter(int value) {
        bitField0_ |= 0x00000200;
        pageCharacter_ = value;
        onChanged();
        return this;
      }

      public Builder clearPageCharacter() {
        bitField0_ &= ~0x00000200;
        pageCharacter_ = 0;
        onChanged();
        return this;
      }

      public boolean hasPageCharacter2() {
        return (bitField0_ & 0x00000400) != 0;
      }

      public int getPageCharacter2() {
        return pageCharacter2_;
      }

      public Builder setPageCharacter2(int value) {
        bitField0_ |= 0x00000400;
        pageCharacter2_ = value;
        onChanged();
        return this;
      }

      public Builder clearPageCharacter2() {
        bitField0_ &= ~0x00000400;
        pageCharacter2_ = 0;
        onChanged();
        return this;
      }

      public boolean hasTitleLength() {
        return (bitField0_ & 0x00000800) != 0;
      }

      public int getTitleLength() {
        return titleLength_;
      }

      public Builder setTitleLength(int value) {
        bitField0_ |= 0x00000800;
        titleLength_ = value;
        onChanged();
        return this;
      }

      public Builder clearTitleLength() {
        bitField0_ &= ~0x00000800;
        titleLength_ = 0;
        onChanged();
        return this;
      }

      public boolean hasTitleMD5() {
        return (bitField0_ & 0x00001000) != 0;
      }

      public java.lang.String getTitleMD5() {
        return titleMD5_;
      }

      /**
       * A null is refused before bit 0x1000 is set.
       */
      public Builder setTitleMD5(java.lang.String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00001000;
        titleMD5_ = value;
        onChanged();
        return this;
      }

      public Builder clearTitleMD5() {
        bitField0_ &= ~0x00001000;
        titleMD5_ = "";
        onChanged();
        return this;
      }

      public boolean hasTitle() {
        return (bitField0_ & 0x00002000) != 0;
      }

      public java.lang.String getTitle() {
        return title_;
      }

      public Builder setTitle(java.lang.String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00002000;
        title_ = value;
        onChanged();
        return this;
      }

      public Builder clearTitle() {
        bitField0_ &= ~0x00002000;
        title_ = "";
        onChanged();
        return this;
      }

      public boolean hasCtitle() {
        return (bitField0_ & 0x00004000) != 0;
      }

      public java.lang.String getCtitle() {
        return ctitle_;
      }

      /**
       * A null is refused before bit 0x4000, the highest bit this message uses, is set.
       */
      public Builder setCtitle(java.lang.String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00004000;
        ctitle_ = value;
        onChanged();
        return this;
      }

      /**
       * Clearing bit 0x4000 leaves the other fourteen has bits as they were.
       */
      public Builder clearCtitle() {
        bitField0_ &= ~0x00004000;
        ctitle_ = "";
        onChanged();
        return this;
      }

    }
  }

  /**
   * Set once by the static block. If that block fails, class initialisation throws, so no reader
   * ever sees this field unset.
   */
  private static Descriptors.FileDescriptor descriptor;

  /**
   * Every message's getDescriptor reads its type from here by index; the first call loads MsgLA
   * and runs the static block.
   */
  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }

  /**
   * Every field made here is LABEL_OPTIONAL, which is why each isInitialized returns true.
   * typeName is given only for message fields; scalar fields pass null and leave it unset.
   */
  private static FieldDescriptorProto field(String name, int number, FieldDescriptorProto.Type type,
      String typeName) {
    FieldDescriptorProto.Builder builder = FieldDescriptorProto.newBuilder().setName(name)
        .setNumber(number).setLabel(FieldDescriptorProto.Label.LABEL_OPTIONAL).setType(type);
    if (typeName != null) {
      builder.setTypeName(typeName);
    }
    return builder.build();
  }

  static {
    // The order of addMessageType fixes the indexes 0 to 4 that each getDescriptor uses. The field
    // numbers fix the wire tags, so renumbering a field breaks reading data written with the old
    // numbers. The package "normdb" is what the ".normdb." type names in MsgLACombo resolve
    // against.
    FileDescriptorProto file = FileDescriptorProto.newBuilder()
        .setName("MsgLA.proto")
        .setPackage("normdb")
        .addMessageType(DescriptorProto.newBuilder().setName("MsgDocSig")
            .addField(field("siteRank", 1, FieldDescriptorProto.Type.TYPE_INT32, null))
            .addField(field("sig", 2, FieldDescriptorProto.Type.TYPE_STRING, null))
            .addField(field("buildTime", 3, FieldDescriptorProto.Type.TYPE_INT64, null))
            .addField(field("fetchTime", 4, FieldDescriptorProto.Type.TYPE_INT64, null))
            .addField(field("lastModifyTime", 5, FieldDescriptorProto.Type.TYPE_INT64, null))
            .addField(field("pageCharacter", 6, FieldDescriptorProto.Type.TYPE_INT32, null))
            .addField(field("pageCharacter2", 7, FieldDescriptorProto.Type.TYPE_INT32, null))
            .addField(field("selectTag", 8, FieldDescriptorProto.Type.TYPE_INT32, null))
            .build())
        .addMessageType(DescriptorProto.newBuilder().setName("MsgSelectDoc")
            .addField(field("pageRank", 1, FieldDescriptorProto.Type.TYPE_INT32, null))
            .addField(field("userRank", 2, FieldDescriptorProto.Type.TYPE_INT32, null))
            .addField(field("probability", 3, FieldDescriptorProto.Type.TYPE_FLOAT, null))
            .addField(field("tag", 4, FieldDescriptorProto.Type.TYPE_INT32, null))
            .addField(field("titleLength", 5, FieldDescriptorProto.Type.TYPE_INT32, null))
            .addField(field("titleMD5", 6, FieldDescriptorProto.Type.TYPE_STRING, null))
            .build())
        .addMessageType(DescriptorProto.newBuilder().setName("MsgPageTitle")
            .addField(field("title", 1, FieldDescriptorProto.Type.TYPE_STRING, null))
            .addField(field("ctitle", 2, FieldDescriptorProto.Type.TYPE_STRING, null))
            .build())
        .addMessageType(DescriptorProto.newBuilder().setName("MsgLACombo")
            .addField(field("docSig", 1, FieldDescriptorProto.Type.TYPE_MESSAGE, ".normdb.MsgDocSig"))
            .addField(field("selectDoc", 2, FieldDescriptorProto.Type.TYPE_MESSAGE, ".normdb.MsgSelectDoc"))
            .addField(field("pageTitle", 3, FieldDescriptorProto.Type.TYPE_MESSAGE, ".normdb.MsgPageTitle"))
            .build())
        .addMessageType(DescriptorProto.newBuilder().setName("MsgNormDbSelectDoc")
            .addField(field("pageRank", 1, FieldDescriptorProto.Type.TYPE_INT32, null))
            .addField(field("userRank", 2, FieldDescriptorProto.Type.TYPE_INT32, null))
            .addField(field("siteRank", 3, FieldDescriptorProto.Type.TYPE_INT32, null))
            .addField(field("sig", 4, FieldDescriptorProto.Type.TYPE_STRING, null))
            .addField(field("probability", 5, FieldDescriptorProto.Type.TYPE_FLOAT, null))
            .addField(field("tag", 6, FieldDescriptorProto.Type.TYPE_INT32, null))
            .addField(field("buildTime", 7, FieldDescriptorProto.Type.TYPE_INT64, null))
            .addField(field("fetchTime", 8, FieldDescriptorProto.Type.TYPE_INT64, null))
            .addField(field("lastModifyTime", 9, FieldDescriptorProto.Type.TYPE_INT64, null))
            .addField(field("pageCharacter", 10, FieldDescriptorProto.Type.TYPE_INT32, null))
            .addField(field("pageCharacter2", 11, FieldDescriptorProto.Type.TYPE_INT32, null))
            .addField(field("titleLength", 12, FieldDescriptorProto.Type.TYPE_INT32, null))
            .addField(field("titleMD5", 13, FieldDescriptorProto.Type.TYPE_STRING, null))
            .addField(field("title", 14, FieldDescriptorProto.Type.TYPE_STRING, null))
            .addField(field("ctitle", 15, FieldDescriptorProto.Type.TYPE_STRING, null))
            .build())
        .build();
    // No dependency files are passed, because every type that is referred to is declared in this
    // same file. A validation error, such as a repeated field number or an unknown type name,
    // becomes a RuntimeException during class initialisation, so MsgLA and every message class
    // that reads its descriptor fail to load.
    try {
      descriptor = Descriptors.FileDescriptor.buildFrom(file, new Descriptors.FileDescriptor[0]);
    } catch (Descriptors.DescriptorValidationException e) {
      throw new RuntimeException(e);
    }
  }
}
