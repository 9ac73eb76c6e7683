/*
 * Serves an in-memory FAT32 disk image as a Robolectric shadow of UsbDeviceConnection. format
 * builds the image and returns its root directory from libaums, which reads and writes the image
 * directly through a block driver. plugIn registers a matching mass-storage device with the
 * UsbManager shadow. On a connection, each bulk-out command block is answered by command, and
 * later bulk-in transfers hand back its data and then its status. The image is static and shared
 * by every connection, so format must run before any transfer.
 */
package com.kk.xx.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.github.mjdev.libaums.driver.BlockDeviceDriver;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.partition.Partition;
import com.github.mjdev.libaums.partition.PartitionTableEntry;
import com.github.mjdev.libaums.partition.PartitionTypes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for a USB stick, a device: a mass-storage device with one FAT32 partition, held in
 * memory. Android's USB connection to it speaks the stick's SCSI commands over bulk-only
 * transport, so libaums' own code mounts it; the test puts files on it through libaums too.
 */
@Implements(UsbDeviceConnection.class)
public class UsbStick {
    /**
     * Sizes are in 512-byte blocks: the partition starts at block 63 and spans 16384 blocks, 32 of
     * them reserved and 128 for each of two FATs. The image is therefore (63 + 16384) × 512 =
     * 8,420,864 bytes.
     */
    private static final int BLOCK = 512;
    private static final int START = 63;
    private static final int SECTORS = 16384;
    private static final int RESERVED = 32;
    private static final int FAT_SECTORS = 128;

    private static ByteBuffer image;

    /** Bytes that go to the host on the next bulk-in transfers: data, then the command's status. */
    private ByteBuffer toHost = ByteBuffer.allocate(0);
    private ByteBuffer status = ByteBuffer.allocate(0);
    private long writeAt;
    private int writeLeft;

    /** A freshly formatted stick: a partition table, and an empty FAT32 file system; its root. */
    public static UsbFile format() throws IOException {
        image = ByteBuffer.allocate((START + SECTORS) * BLOCK).order(ByteOrder.LITTLE_ENDIAN);
        // First partition entry of the master boot record: type 0x0c (FAT32), first block 63,
        // length 16384 blocks. Bytes 510 and 511 carry the boot signature.
        int mbr = 446;
        image.put(mbr + 4, (byte) 0x0c).putInt(mbr + 8, START).putInt(mbr + 12, SECTORS);
        image.put(510, (byte) 0x55).put(511, (byte) 0xaa);
        int boot = START * BLOCK;
        // FAT32 boot sector fields: 512 bytes per sector, one sector per cluster, 32 reserved
        // sectors, two FATs, the total sectors, 128 sectors per FAT, the root directory at cluster
        // 2 and FSInfo at sector 1.
        image.putShort(boot + 11, (short) BLOCK).put(boot + 13, (byte) 1).putShort(boot + 14, (short) RESERVED)
                .put(boot + 16, (byte) 2).putInt(boot + 32, SECTORS).putInt(boot + 36, FAT_SECTORS)
                .putInt(boot + 44, 2).putShort(boot + 48, (short) 1);
        image.put(boot + 510, (byte) 0x55).put(boot + 511, (byte) 0xaa);
        int clusters = SECTORS - RESERVED - 2 * FAT_SECTORS;
        int info = boot + BLOCK;
        // FSInfo: its signatures, then 16384 - 32 - 2 × 128 = 16096 data clusters less the root
        // directory's one, so 16095 are free, and cluster 3 is given as the next free one.
        image.putInt(info, 0x41615252).putInt(info + 484, 0x61417272).putInt(info + 488, clusters - 1)
                .putInt(info + 492, 3).putInt(info + 508, 0xaa550000);
        for (int fat = 0; fat < 2; fat++) {
            int at = boot + (RESERVED + fat * FAT_SECTORS) * BLOCK;
            // Each FAT copy marks entries 0 and 1 as reserved and ends the root directory's
            // one-cluster chain at entry 2.
            image.putInt(at, 0x0ffffff8).putInt(at + 4, 0x0fffffff).putInt(at + 8, 0x0fffffff);
        }
        BlockDeviceDriver disk = new BlockDeviceDriver() {
            public void init() {
            }

            public void read(long block, ByteBuffer dest) {
                dest.put(slice(block, dest.remaining()));
            }

            public void write(long block, ByteBuffer src) {
                slice(block, src.remaining()).put(src);
            }

            public int getBlockSize() {
                return BLOCK;
            }
        };
        return Partition.createPartition(new PartitionTableEntry(PartitionTypes.FAT32, START, SECTORS), disk)
                .getFileSystem().getRootDirectory();
    }

    /**
     * Returns a view of the image starting at a block, of the given byte length; writes through it
     * change the shared image. For example, block 3 with length 1024 covers bytes 1536 to 2559.
     * The position is set first, while the limit is still the full capacity.
     */
    private static ByteBuffer slice(long block, int length) {
        ByteBuffer slice = image.duplicate();
        slice.position((int) block * BLOCK).limit((int) block * BLOCK + length);
        return slice.slice();
    }

    /** Plugs the stick in: Android lists it as a mass-storage device (SCSI, bulk-only). */
    public static UsbDevice plugIn() {
        // Class mass storage, subclass 6 (SCSI transparent command set), protocol 80 (0x50,
        // bulk-only transport).
        UsbInterface storage = new UsbInterface(0, 0, "Mass Storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        storage.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{storage});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5567, 0, 0, 0, "Stick",
                "USB stick", "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        return device;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    /** Get Max LUN: the stick has one logical unit, number 0. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // Every control request gets the same answer: first byte 0, which is Get Max LUN's reply
        // for a single unit, with the full length reported as transferred.
        if (buffer != null && length > 0) {
            buffer[0] = 0;
        }
        return length;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            // A transfer ends with its phase: the data, then the status on its own.
            ByteBuffer phase = toHost.hasRemaining() ? toHost : status;
            int count = Math.min(length, phase.remaining());
            phase.get(buffer, offset, count);
            return count;
        }
        // While a WRITE(10) is pending, bulk-out transfers are its data, written at writeAt.
        // writeAt moves by whole blocks, so each chunk is taken as a multiple of 512 bytes, e.g.
        // 4096 bytes moves it on 8 blocks.
        if (writeLeft > 0) {
            slice(writeAt, length).put(buffer, offset, length);
            writeAt += length / BLOCK;
            writeLeft -= length;
            return length;
        }
        command(ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN));
        return length;
    }

    /** Answers a command block wrapper: INQUIRY, READ CAPACITY, READ(10), WRITE(10), the rest with success. */
    private void command(ByteBuffer cbw) {
        // Wrapper bytes 8 to 11 give the data length and bytes 4 to 7 the tag. The 13-byte status
        // echoes the tag after its signature, with zero residue and status 0 for success; flip
        // makes it readable.
        int dataLength = cbw.getInt(8);
        status = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(0x53425355).putInt(cbw.getInt(4));
        status.putInt(0).put((byte) 0).flip();
        ByteBuffer cdb = ((ByteBuffer) cbw.position(15)).slice().order(ByteOrder.BIG_ENDIAN);
        // The reply is as long as the host asked for and filled with zeros, so commands without a
        // case answer with zeros.
        ByteBuffer data = ByteBuffer.allocate(dataLength).order(ByteOrder.BIG_ENDIAN);
        switch (cdb.get(0) & 0xff) {
            case 0x12:
                // INQUIRY: additional length 31 makes a 36-byte standard reply, and byte 0, left
                // at 0, reports a direct-access block device.
                data.put(4, (byte) 31);
                break;
            case 0x25:
                // READ CAPACITY(10): the last block address, 63 + 16384 - 1 = 16446, then the
                // block size.
                data.putInt(0, START + SECTORS - 1).putInt(4, BLOCK);
                break;
            case 0x28:
                // READ(10): the block address is bytes 2 to 5, read as unsigned. The relative put
                // leaves the position at the end, so rewind is needed, or the host would get the
                // status instead of the data.
                data.put(slice(cdb.getInt(2) & 0xffffffffL, dataLength));
                data.rewind();
                break;
            case 0x2a:
                // WRITE(10): records where the coming data goes and how many bytes it has, and
                // empties the reply so that the next bulk-in returns the status.
                writeAt = cdb.getInt(2) & 0xffffffffL;
                writeLeft = dataLength;
                data.limit(0);
                break;
            default:
                break;
        }
        toHost = data;
    }
}
