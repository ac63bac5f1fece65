[{"Name":"STANDIN-1","Description":"First stand-in","Host":"ysf1.standin","Port":"42001"},
{"Name":"STANDIN-2","Description":"Second stand-in","Host":"ysf2.standin","Port":"42002"}]
