/*
 * Provides a fixed-capacity circular byte queue. write appends at writePos and wraps to the start
 * of the array; peek copies bytes from readPos without using them up, and skip consumes them. size
 * counts unread bytes, so a reader peeks, parses, then skips what it used.
 */
package com.tortador.esaversion2.util;

/**
 * 环形字节缓冲区
 */

public class RingBuffer {
    private int writePos = 0; //写指针
    private int readPos = 0;  //读指针
    private int size = 0;
    private int capacity = 0;
    // 缓存池
    private byte[] buffer;

    public RingBuffer(int capacity) {
        writePos = 0;
        readPos = 0;
        size = 0;
        this.capacity = capacity;
        buffer = new byte[this.capacity];
    }

    // 数据放不下时不写
    public void write(byte[] bytes) {
        // A write is all or nothing. For example, with capacity 10 and size 8, writing 3 bytes
        // stores nothing and gives no sign of it.
        if(size + bytes.length <= capacity){
            // 有空余空间
            int distance = capacity - writePos;
            if(distance >= bytes.length){
                System.arraycopy(bytes, 0, buffer, writePos, bytes.length);
                writePos += bytes.length;
                if(writePos >= capacity){

                    writePos = writePos % capacity;
                }

            }else {
                // 进行回环
                System.arraycopy(bytes, 0, buffer, writePos, distance);
                System.arraycopy(bytes, distance, buffer, 0, bytes.length - distance);
                // For example, with capacity 10 and writePos 8, writing 5 bytes puts 2 at the end
                // and 3 at the start, leaving writePos at 3.
                writePos = bytes.length - distance;
            }
            size += bytes.length;
        }
    }

    public void writeRange(byte[] buf, int start, int length){
        byte[] bytes = new byte[length];
        System.arraycopy(buf, start, bytes, 0, length);
        write(bytes);
    }

    public byte[] peek(int len){

        // A request longer than the unread data is cut to size, so the caller may get fewer bytes
        // than it asked for.
        if (len > size) {
            len = size;
        }
        byte[] data = new byte[len];
        if(len <= capacity-readPos){
            // 不需要回环 直接复制数据
            System.arraycopy(buffer,readPos,data,0, len);
            return data;
        }else{
            // 需要回环
            int distance = capacity-readPos;
            System.arraycopy(buffer,readPos,data,0, distance);
            System.arraycopy(buffer, 0, data, distance, len-distance);
            return data;
        }
    }

    public int size(){
        return size;
    }

    public void skip(int len){
        // Skipping more than size does nothing at all rather than emptying the buffer.
        if (len <= size) {
            size -= len;
            readPos += len;
            readPos %= capacity;
        }
    }
}
