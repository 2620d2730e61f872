include "datatype.thrift"

namespace java com.ralvalor.genaccount.client.start

service GenAccountService {
    datatype.ResLong getNormalAccount(1: i64 logIndex, 2: string caller, 3: i32 accountType, 4: i32 status, 5: i64 account, 6: map<string, string> ext),
    datatype.ResLong confirmNormalAccount(1: i64 logIndex, 2: string caller, 3: i32 accountType, 4: i32 status, 5: i64 account, 6: map<string, string> ext),
    datatype.ResLong getSpecialAccount(1: i64 logIndex, 2: string caller, 3: i32 accountType, 4: i32 status, 5: i64 account, 6: map<string, string> ext),
    datatype.ResLong confirmSpecialAccount(1: i64 logIndex, 2: string caller, 3: i32 accountType, 4: i32 status, 5: i64 account, 6: map<string, string> ext),
    datatype.ResLong checkAccountStatus(1: i64 logIndex, 2: string caller, 3: i32 accountType, 4: i64 account, 5: map<string, string> ext),
    datatype.ResStr echo(1: i64 logIndex, 2: string caller, 3: string srcStr, 4: map<string, string> ext)
}
