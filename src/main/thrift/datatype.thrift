namespace java com.ralvalor.thrift.datatype

struct ResLong {
    1: i32 res,
    2: i64 value
}

struct ResStr {
    1: i32 res,
    2: string value
}
