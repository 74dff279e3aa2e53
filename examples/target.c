/* A target program's data, for the examples: linked with .data at 0x20000000 */
int counter = 0x12345678;
short levels[4] = { 1, -2, 3, -4 };
char name[8] = "rov";
